package com.oracle.microtx.lra.annotationhandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAnnotationLookUpService {

    /**
     * Returns the method's own declared annotations without duplicates. Returns an immutable empty
     * set when none of them is listed by getLraAnnotations.
     */
    public Set<Annotation> lookUpLraAnnotations(Method method) {
        // we have to filter out duplicates based on annotation class and attribute
        Map<String, Annotation> annotations = new HashMap<>();

        // Annotations are keyed by toString(), so the same type with the same attribute values
        // counts once and the first one is kept.
        for (int i = 0; i < method.getDeclaredAnnotations().length; i++) {
            Annotation annotation = method.getDeclaredAnnotations()[i];

            //check if the annotation is already in the annotation map. if not: add it
            annotations.putIfAbsent(annotation.toString(), annotation);
        }

        Set<Annotation> result = new HashSet<>(annotations.values());

        Set<String> lraAnnotations = getLraAnnotations();
        if (result.stream()
                .map(Annotation::annotationType).map(
                        Class::getName)
                .noneMatch(lraAnnotations::contains)) {
            return Set.of(); // immutable empty set if no relevant LRA annotation used on a method
        }

        return result;
    }

    /**
     * Fully qualified class names, matched against Class.getName().
     */
    public abstract Set<String> getLraAnnotations();
}
