/*
 * Exposes the Feign request and response interceptors as named beans, each created directly with
 * new rather than found by component scanning.
 */
package com.oracle.microtx.tcc.filters;

import feign.RequestInterceptor;
import feign.ResponseInterceptor;

import org.springframework.context.annotation.Bean;

public class MicroTxTccFeignInterceptorConfig {

	@Bean("MicroTxTccFeignReq")
	public RequestInterceptor requestInterceptor() {
		return new MicroTxTccFeignReqInterceptor();
	}
	

	@Bean("MicroTxTccFeignRes")
	public ResponseInterceptor responseInterceptor() {
		return new MicroTxTccFeignResInterceptor();
	}
}
