/*
 * Builds a dependency-injection container from three sources: an event-bus component, every
 * registrar's components and the non-null extra components. The combined list goes through
 * CycleDetector, then each component is wrapped in a Lazy whose factory gets a
 * RestrictedComponentContainer over this container. Value components are indexed by each interface
 * they provide, for getProvider. The other components are grouped per interface into one merged
 * set provider, for setOfProvider. Required dependencies are checked against the value index
 * during construction, and a then creates eager components before letting the event bus deliver
 * the events it queued.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

public class l extends AbstractComponentContainer {
  private static final Provider<Set<Object>> EMPTY_PROVIDER = Collections::emptySet;

  private final Map<Component<?>, Lazy<?>> components;
  /**
   * Maps an interface to its single value provider; if two value components name the same
   * interface, the one the HashMap iteration reaches last wins.
   */
  private final Map<Class<?>, Lazy<?>> lazyInstanceMap;
  private final Map<Class<?>, Lazy<Set<?>>> lazySetMap;
  private final r eventBus;


  public l(
      Executor defaultEventExecutor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    this.components = new HashMap<>();
    this.lazyInstanceMap = new HashMap<>();
    this.lazySetMap = new HashMap<>();

    eventBus = new r(defaultEventExecutor);

    List<Component<?>> components = new ArrayList<>();

    // The event bus is itself registered as a component, so other components can depend on r,
    // Publisher or Subscriber.
    components.add(
        Component.of(eventBus, r.class, Publisher.class, Subscriber.class));
    for (ComponentRegistrar registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    for (Component<?> component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }

    // Runs over the full list before any Lazy exists, so no factory is ever wrapped for a list
    // that fails the check.
    CycleDetector.detect(components);

    for (Component<?> component : components) {
      // Each component is created lazily through its factory on first access.
      this.components.put(component, new Lazy<>(() -> component.getFactory().create(new RestrictedComponentContainer(component, this))));
    }

    // Must run after every component is wrapped, because it also validates dependencies against
    // the finished value index.
    processInstanceComponents();

    processSetComponents();
  }

  private void processInstanceComponents() {
    for (Map.Entry<Component<?>, Lazy<?>> e : components.entrySet()) {
      Component<?> component = e.getKey();
      if (!component.isValue()) {
        continue;
      }
      Lazy<?> provider = e.getValue();
      for (Class<?> intf : component.getProvidedInterfaces()) {
        lazyInstanceMap.put(intf, provider);
      }
    }
    validateDependencies();
  }

  private void processSetComponents() {

    Map<Class<?>, Set<Lazy<?>>> setDeps = new HashMap<>();
    for (Map.Entry<Component<?>, Lazy<?>> e : components.entrySet()) {
      Component<?> component = e.getKey();
      if (component.isValue()) {
        continue;
      }
      Lazy<?> provider = e.getValue();
      for (Class<?> intf : component.getProvidedInterfaces()) {
        if (!setDeps.containsKey(intf)) {
          setDeps.put(intf, new HashSet<Lazy<?>>());
        }
        setDeps.get(intf).add(provider);
      }
    }

    // One lazy set per interface; the providers that feed it are only resolved the first time the
    // set is read.
    for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : setDeps.entrySet()) {
      Set<Lazy<?>> providers = entry.getValue();
      // Resolves every provider of the interface into one read-only set.
      Lazy<Set<?>> provider = new Lazy<>(() -> {
        Set<Object> set = new HashSet<>();
        for (Lazy<?> lazy : providers) {
          set.add(lazy.get());
        }
        return Collections.unmodifiableSet(set);
      });
      lazySetMap.put(entry.getKey(), provider);
    }
  }

  private void validateDependencies() {
    for (Component<?> component : components.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only required dependencies are checked, and only against value components; the first
        // unmet one aborts construction.
        if (dependency.isRequired() && !lazyInstanceMap.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }

  /**
   * Always-eager components are created on every call, eager-in-default-app ones only when eager
   * is true; the flush comes last, so events published by those factories stay queued until all
   * have run.
   */
  public void a(boolean eager) {
    for (Map.Entry<Component<?>, Lazy<?>> entry : components.entrySet()) {
      Component<?> component = entry.getKey();
      Lazy<?> provider = entry.getValue();
      if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && eager)) {
        provider.get();
      }
    }
    eventBus.enablePublishingAndFlushPending();
  }


  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null when no value component provides the interface.
    return (Provider<T>) lazyInstanceMap.get(anInterface);
  }


  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    // An interface no set component provides gets the shared empty-set provider instead of null.
    Provider<Set<T>> provider = (Provider<Set<T>>) (Provider) lazySetMap.get(anInterface);
    if (provider != null) {
      return provider;
    }
    return (Provider<Set<T>>) (Provider) EMPTY_PROVIDER;
  }
}
