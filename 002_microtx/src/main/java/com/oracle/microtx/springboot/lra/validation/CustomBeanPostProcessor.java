/*
 * Validates Spring beans that act as LRA participants. The before-initialization callback records
 * each bean whose public methods carry @LRA, and the after-initialization callback acts only on
 * beans recorded there, so both must run for a bean in that order. For a recorded bean, the class
 * is scanned for LRA-annotated methods, and those without a Spring REST annotation are stored in
 * the shared static nonRestMethods map. Startup then fails if no @Compensate or @AfterLRA method
 * exists, if one annotation marks several methods, or if a compensate or after-LRA method has a
 * return type outside the allowed set.
 */
package com.oracle.microtx.springboot.lra.validation;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.springboot.lra.annotation.AfterLRA;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.ParticipantStatus;
import com.oracle.microtx.springboot.lra.participant.ParticipantImpl;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class CustomBeanPostProcessor implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(CustomBeanPostProcessor.class);

    /**
     * Static and shared by every instance, keyed by bean name; it is the only link between the two
     * callbacks.
     */
    public static Map<String, Class<?>> beansMap = new HashMap<>();
    /**
     * Keyed by the recorded bean class, then by the lower-cased simple name of the annotation.
     */
    public static Map<Class<?>, Map<String, Method>> nonRestMethods = new HashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // getMethods yields only public methods, inherited ones included, so an @LRA on a
        // non-public method does not register the bean.
        Set<Method> classMethods = Arrays.stream(bean.getClass().getMethods()).collect(Collectors.toSet());
        for (Method method : classMethods) {
            if (method.isAnnotationPresent(LRA.class)) {
                // Repeated puts for several @LRA methods write the same key and value, so the
                // result is one entry per bean name.
                beansMap.put(beanName, bean.getClass());
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        // A null here means the bean was never registered, and it passes through unchecked.
        Class<?> beanClass = beansMap.get(beanName);

        if (beanClass != null) {
            Map<Class<? extends Annotation>, Set<Method>> methodMap = ParticipantService.scanForLRAMethods(bean.getClass());

            // Only the first method the set's iterator yields is kept, and @LRA itself is skipped;
            // a set with more than one method is still rejected by the duplicate check below, but
            // only after this map has been updated.
            methodMap.entrySet().stream().filter(e -> e.getKey() != LRA.class).forEach(e -> {
                final Set<Method> methods = e.getValue();
                final Method method = methods.stream().iterator().next();

                if (Arrays.stream(method.getDeclaredAnnotations())
                        .map(Annotation::annotationType).noneMatch(ParticipantImpl.SPRING_REST_ANNOTATIONS::contains)) {
                    if (nonRestMethods.containsKey(beanClass)) {
                        // For example, a non-REST @Compensate method is stored under "compensate"
                        // and an @AfterLRA method under "afterlra".
                        nonRestMethods.get(beanClass).put(e.getKey().getSimpleName().toLowerCase(), method);
                    } else {
                        HashMap<String, Method> valuesMap = new HashMap<>();
                        valuesMap.put(e.getKey().getSimpleName().toLowerCase(), method);
                        nonRestMethods.put(beanClass, valuesMap);
                    }
                }
            });

            // This check runs after nonRestMethods is filled, so a rejected bean still leaves its
            // entries there.
            Set<Class<? extends Annotation>> mandatoryMethods = Set.of(Compensate.class, AfterLRA.class);

            // there must be at least one @AfterLRA or @Compensate method
            if (methodMap.keySet().stream().noneMatch(mandatoryMethods::contains)) {
                logger.error("At least one of @Compensate or @AfterLra should be present on class " +
                        "{}", bean.getClass().getSimpleName());
                throw new RuntimeException(MDCThreadLocal.get() + "\t" +
                        "At least one of @Compensate or @AfterLra should be present on class " +
                        "" + bean.getClass().getSimpleName());
            }

            // check that each method is only once annotated within participant
            methodMap.entrySet().stream().filter(e -> e.getKey() != LRA.class).forEach(entry -> {
                // Two methods both marked @Compensate give a size of 2, and the exception aborts
                // creation of the bean.
                if (entry.getValue().size() > 1) {
                    logger.error("Class {} have {} methods with annotation @{}",
                            bean.getClass().getSimpleName(),
                            entry.getValue().size(),
                            entry.getKey().getSimpleName());
                    throw new RuntimeException(String.format("%s\tClass %s have %s methods with annotation @%s",
                            MDCThreadLocal.get(),
                            bean.getClass().getSimpleName(),
                            entry.getValue().size(),
                            entry.getKey().getSimpleName()));
                }
            });

            // Matching is by exact class name, and void.class.getName() is "void", so a method
            // returning String, or a subclass of CompletableFuture, is rejected.
            Set<String> allowedReturnTypes = Stream.of(
                    ResponseEntity.class.getName(),
                    ParticipantStatus.class.getName(),
                    CompletionStage.class.getName(),
                    CompletableFuture.class.getName(),
                    void.class.getName()).collect(Collectors.toSet());

            methodMap.forEach((a, m) -> {
                // The forEach below is the whole body of this unbraced if.
                if (a.getName().equals(Compensate.class.getName()))
                    m.forEach(lraM -> {
                        if (!allowedReturnTypes.contains(lraM.getReturnType().getName())) {
                            logger.error("Invalid return type {} of compensating method {}",
                                    lraM.getReturnType().getSimpleName(),
                                    lraM.getName());
                            throw new RuntimeException(String.format("Invalid return type %s of " +
                                            "compensating method %s",
                                    lraM.getReturnType().getSimpleName(),
                                    lraM.getName()));
                        }
                    });
                // Applies the same return-type rule to @AfterLRA methods.
                if (a.getName().equals(AfterLRA.class.getName())) {
                    m.forEach(lraM -> {
                        if (!allowedReturnTypes.contains(lraM.getReturnType().getName())) {
                            logger.error("Invalid return type {} of compensating method {}",
                                    lraM.getReturnType().getSimpleName(),
                                    lraM.getName());
                            throw new RuntimeException(String.format("Invalid return type %s of " +
                                            "after Lra method %s",
                                    lraM.getReturnType().getSimpleName(),
                                    lraM.getName()));
                        }
                    });
                }
            });
        }
        // The bean itself is returned unchanged; the checks above only throw or pass.
        return bean;
    }
}
