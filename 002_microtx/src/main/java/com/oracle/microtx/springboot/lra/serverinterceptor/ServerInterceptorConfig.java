package com.oracle.microtx.springboot.lra.serverinterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class ServerInterceptorConfig implements WebMvcConfigurer {

    @Autowired
    private SpringRestServerInterceptor springRestServerInterceptor;

    @Autowired
    private NonSpringRestServerInterceptor nonSpringRestServerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(springRestServerInterceptor).excludePathPatterns("/lra-participant/**");
        registry.addInterceptor(nonSpringRestServerInterceptor).addPathPatterns("/lra-participant/**");
    }

}
