/*
 * Registers the Feign request and response interceptors as named beans, so the request side
 * suspends branches and adds transaction headers while the response side resumes the branches.
 */
package com.oracle.microtx.springboot.interceptor;

import feign.RequestInterceptor;
import feign.ResponseInterceptor;

import org.springframework.context.annotation.Bean;

/**
 * Interceptor configuration class to configure interceptors
 *
 */
public class MicroTxXaFeignInterceptorConfig {

    @Bean("MicroTxXaFeignRequest")
    public RequestInterceptor requestInterceptor() {
        return new MicroTxXaFeignReqInterceptor();
    }

    @Bean("MicroTxXaFeignResponse")
    public ResponseInterceptor responseInterceptor() {
        return new MicroTxXaFeignResInterceptor();
    }
}
