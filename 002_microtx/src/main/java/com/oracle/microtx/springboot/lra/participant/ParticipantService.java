package com.oracle.microtx.springboot.lra.participant;

import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the participants that join an LRA and the headers that travel with its calls.
 */
@Service
public class ParticipantService {

    /**
     * Root of the callbacks of methods that have no Spring mapping; NonSpringRestServerInterceptor
     * serves it.
     */
    static final String NON_REST_CONTEXT_PATH = "/lra-participant";

    @Autowired
    private MicroTxLRAClientMain microTxLRAClientMain;

    /**
     * The public methods of the class, inherited ones included, per LRA annotation they carry.
     * Annotations no method carries have no entry.
     */
    public static Map<Class<? extends Annotation>, Set<Method>> scanForLRAMethods(Class<?> clazz) {
        Map<Class<? extends Annotation>, Set<Method>> methods = new HashMap<>();
        for (Method method : clazz.getMethods()) {
            for (Class<? extends Annotation> annotation : ParticipantImpl.LRA_ANNOTATIONS) {
                if (method.isAnnotationPresent(annotation)) {
                    methods.computeIfAbsent(annotation, a -> new HashSet<>()).add(method);
                }
            }
        }
        return methods;
    }

    public Participant participant(String baseUri, Class<?> resourceClass) {
        return new ParticipantImpl(baseUri, NON_REST_CONTEXT_PATH, resourceClass);
    }

    /**
     * The headers of an incoming request that are to travel on, after
     * spring.microtx.lra.headers-propagation-prefix.
     */
    public PropagatedHeaders prepareCustomHeaderPropagation(Map<String, List<String>> headers) {
        PropagatedHeaders propagatedHeaders = new PropagatedHeaders(microTxLRAClientMain.headersPropagationPrefix());
        propagatedHeaders.scan(headers);
        return propagatedHeaders;
    }
}
