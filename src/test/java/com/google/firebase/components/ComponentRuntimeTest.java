/*
 * Checks when components get built, whether a missing required dependency fails, and how events
 * are delivered. The first test uses the factory log in created to see which factories ran after
 * runtime.a(false), after get, and after runtime.a(true). It also checks that the two intoSet
 * entries are collected into one set. The event test expects publishes before runtime.a(true) to
 * be held and then delivered, and only to subscribers of the matching type.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ComponentRuntimeTest {
    /**
     * Each factory appends its tag when it runs, so the assertions can see which components were
     * built and in what order.
     */
    final List<String> created = new ArrayList<>();

    /**
     * String requires an Integer that this registrar does not provide, so it only resolves when
     * one is passed in alongside; both intoSet entries feed one set of CharSequence.
     */
    ComponentRegistrar registrar = () -> Arrays.asList(
            Component.builder(String.class).add(Dependency.required(Integer.class))
                    .factory(c -> { created.add("lazy"); return "n" + c.get(Integer.class); }).build(),
            Component.builder(Long.class).alwaysEager().factory(c -> { created.add("eager"); return 1L; }).build(),
            Component.builder(Double.class).eagerInDefaultApp().factory(c -> { created.add("default"); return 2.0; }).build(),
            Component.intoSet("a", CharSequence.class),
            Component.intoSet("b", CharSequence.class));

    @Test
    public void resolvesRegistrarsAndExtraComponentsLazily() {
        // Component.of supplies the Integer 42, so the String factory yields "n" + 42 = "n42".
        l runtime = new l(Runnable::run, Collections.singletonList(registrar), Component.of(42, Integer.class));
        assertEquals(Collections.emptyList(), created);
        runtime.a(false);
        assertEquals(Collections.singletonList("eager"), created);
        assertEquals("n42", runtime.get(String.class));
        // Two gets with only one "lazy" entry in the log show that the String instance is built
        // once and then reused.
        assertEquals("n42", runtime.get(String.class));
        assertEquals(Arrays.asList("eager", "lazy"), created);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), runtime.setOf(CharSequence.class));
        // A type that nothing contributes to yields an empty set rather than failing.
        assertEquals(Collections.emptySet(), runtime.setOf(Character.class));
        runtime.a(true);
        assertTrue(created.contains("default"));
    }

    @Test
    public void missingRequiredDependencyFails() {
        // Without the extra Integer component, the String dependency has no provider, so
        // construction itself throws.
        assertThrows(MissingDependencyException.class, () -> new l(Runnable::run, Collections.singletonList(registrar)));
    }

    @Test
    public void eventsWaitUntilStartThenReachSubscribers() {
        l runtime = new l(Runnable::run, Collections.emptyList());
        List<Object> got = new ArrayList<>();
        EventHandler<String> handler = event -> got.add(event.getPayload());
        runtime.get(Subscriber.class).subscribe(String.class, handler);
        Publisher publisher = runtime.get(Publisher.class);
        // Published before runtime.a(true): the empty list next shows it is held back, and it
        // arrives ahead of "late" afterwards.
        publisher.publish(new Event<>(String.class, "early"));
        assertEquals(Collections.emptyList(), got);
        runtime.a(true);
        publisher.publish(new Event<>(String.class, "late"));
        // No one subscribes to Integer, so only the two String payloads reach the handler.
        publisher.publish(new Event<>(Integer.class, 1));
        assertEquals(Arrays.asList("early", "late"), got);
        runtime.get(Subscriber.class).unsubscribe(String.class, handler);
        publisher.publish(new Event<>(String.class, "gone"));
        assertEquals(2, got.size());
    }
}
