/*
 * Builds, for one resource class, a map from each LRA callback annotation to the URI where that
 * callback can be reached, and answers the Participant getters from it. The constructor gets the
 * annotated methods from ParticipantService.scanForLRAMethods and skips the LRA annotation itself.
 * A callback method without a Spring mapping gets a synthetic URI of the form
 * base/contextPath/annotation/class/method, which NonSpringRestServerInterceptor later splits to
 * find and invoke the method. A method with a Spring mapping gets its URI from the class and
 * method mapping paths. The map is filled only in the constructor and is only read afterwards.
 */
package com.oracle.microtx.springboot.lra.participant;

import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.springboot.lra.annotation.AfterLRA;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.Complete;
import com.oracle.microtx.springboot.lra.annotation.Forget;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.Leave;
import com.oracle.microtx.springboot.lra.annotation.Status;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.UriComponentsBuilder;

public class ParticipantImpl implements Participant {

    /**
     * The lifecycle annotations this participant model knows; LRA is among them but never gets an
     * entry in compensatorLinks.
     */
    public static final Set<Class<? extends Annotation>> LRA_ANNOTATIONS = Set.of(
            LRA.class,
            Compensate.class,
            Complete.class,
            Forget.class,
            Status.class,
            AfterLRA.class,
            Leave.class
    );

    /**
     * If a callback method carries any of these, its URI is built from its Spring mapping paths
     * instead of the synthetic participant path.
     */
    public static final Set<Class<? extends Annotation>> SPRING_REST_ANNOTATIONS = Set.of(
            RequestMapping.class,
            GetMapping.class,
            PutMapping.class,
            PostMapping.class,
            DeleteMapping.class
    );

    /**
     * Holds at most one URI per annotation, because each annotation's method set contributes only
     * one method.
     */
    private final Map<Class<? extends Annotation>, URI> compensatorLinks = new HashMap<>();


    ParticipantImpl(String baseUri, String contextPath, Class<?> resourceClazz) {

        Map<Class<? extends Annotation>, Set<Method>> methodMap = ParticipantService.scanForLRAMethods(resourceClazz);
        methodMap.entrySet().stream().filter((e) -> e.getKey() != LRA.class).forEach(e -> {
            Set<Method> methods = e.getValue();
            // Only one method per annotation is used; if several share an annotation, the one
            // chosen depends on the set's iteration order.
            Method method = methods.stream().iterator().next();

            if (Arrays.stream(method.getDeclaredAnnotations()).
                    map(a -> a.annotationType()).
                    noneMatch(SPRING_REST_ANNOTATIONS::contains)) {
                // non spring rest method , so set URI with compensator prefix
                URI uri = UriComponentsBuilder.fromUri(URI.create(baseUri)).
                        path(contextPath).
                        path("/" + e.getKey().getSimpleName().toLowerCase()).
                        path("/" + resourceClazz.getSimpleName()).
                        path("/" + method.getName()).
                        build().toUri();
                compensatorLinks.put(e.getKey(), uri);
                // Returning here only ends this map entry's lambda; the stream goes on with the
                // next annotation.
                return;
            }

            // For Spring Rest LRA Method
            UriComponentsBuilder builder = UriComponentsBuilder.fromUri(URI.create(baseUri));
            // The class-level mapping goes first, then whatever mapping annotations the method
            // has; from each, only the first entry of value() is appended.
            RequestMapping requestMapping = resourceClazz.getAnnotation(RequestMapping.class);

            if (requestMapping != null) {
                builder.path(requestMapping.value()[0]);
            }

            RequestMapping methodRequestMapping = method.getAnnotation(RequestMapping.class);
            if (methodRequestMapping != null) {
                builder.path(methodRequestMapping.value()[0]);
            }

            // Each mapping annotation present is appended in this fixed order. Example: class
            // @RequestMapping("/orders") and method @PutMapping("/compensate") give
            // base/orders/compensate.
            GetMapping getMapping = method.getAnnotation(GetMapping.class);
            if (getMapping != null) {
                builder.path(getMapping.value()[0]);
            }

            PostMapping postMapping = method.getAnnotation(PostMapping.class);
            if (postMapping != null) {
                builder.path(postMapping.value()[0]);
            }

            PutMapping putMapping = method.getAnnotation(PutMapping.class);
            if (putMapping != null) {
                builder.path(putMapping.value()[0]);
            }

            DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
            if (deleteMapping != null) {
                builder.path(deleteMapping.value()[0]);
            }

            URI uri = builder.build().toUri();
            compensatorLinks.put(e.getKey(), uri);
        });
    }


    @Override
    public Optional<URI> compensate() {
        // Empty when no method in the resource class carries Compensate; the other getters work
        // the same way for their own annotation.
        return Optional.ofNullable(compensatorLinks.get(Compensate.class));
    }

    @Override
    public Optional<URI> complete() {
        return Optional.ofNullable(compensatorLinks.get(Complete.class));
    }

    @Override
    public Optional<URI> forget() {
        return Optional.ofNullable(compensatorLinks.get(Forget.class));
    }

    @Override
    public Optional<URI> leave() {
        return Optional.ofNullable(compensatorLinks.get(Leave.class));
    }

    @Override
    public Optional<URI> after() {
        return Optional.ofNullable(compensatorLinks.get(AfterLRA.class));
    }

    @Override
    public Optional<URI> status() {
        return Optional.ofNullable(compensatorLinks.get(Status.class));
    }
}
