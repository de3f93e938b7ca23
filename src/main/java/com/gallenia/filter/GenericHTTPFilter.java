package com.gallenia.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A base for filters that only act on HTTP requests. Any other request is passed
 * down the chain untouched.
 *
 */
public abstract class GenericHTTPFilter implements Filter {

    /**
     * The configuration the container initialised the filter with.
     */
    protected FilterConfig filterConfig;

    /**
     * Keeps the filter configuration and configures the filter.
     *
     * @param filterConfig The filter configuration.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Stored before configureFilter runs, so a subclass can read its init parameters from
        // filterConfig there.
        this.filterConfig = filterConfig;
        this.configureFilter();
    }

    /**
     * Configure the filter from <code>filterConfig</code>.
     */
    public abstract void configureFilter();

    /**
     * Only a request and response that are both HTTP reach doHTTPFilter. Any other pair goes on
     * down the chain unchanged.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            this.doHTTPFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Perform a single HTTP filter request.
     *
     * @param request  The servlet request.
     * @param response The servlet response.
     * @param chain The filter chain to pass down-chain if needed
     * @throws IOException
     * @throws ServletException
     */
    public abstract void doHTTPFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * Holds nothing to release. A subclass that keeps resources overrides this.
     */
    @Override
    public void destroy() {
    }
}
