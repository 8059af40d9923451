package com.oracle.microtx.springboot.lra.annotationhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class MutableHttpServletRequestTest {

	@Test
	void putAndRemoveChangeTheHeadersHandlersRead() {
		MockHttpServletRequest incoming = new MockHttpServletRequest();
		incoming.addHeader("Long-Running-Action", "old");
		incoming.addHeader("Accept", "text/plain");
		MutableHttpServletRequest request = new MutableHttpServletRequest(incoming);

		request.putHeader("long-running-action", "new");
		request.putHeader("Long-Running-Action-Parent", "parent");
		request.removeHeader("accept");

		assertEquals("new", request.getHeader("Long-Running-Action"));
		assertEquals(Map.of("long-running-action", List.of("new"), "Long-Running-Action-Parent", List.of("parent")),
				AnnotationHandler.prepareHeadersMap(request));
	}
}
