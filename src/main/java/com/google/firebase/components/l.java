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
  private static final Provider<Set<Object>> e = Collections::emptySet;

  private final Map<Component<?>, Lazy<?>> a;
  private final Map<Class<?>, Lazy<?>> b;
  private final Map<Class<?>, Lazy<Set<?>>> c;
  private final r d_3;


  public l(
      Executor defaultEventExecutor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    this.a = new HashMap<>();
    this.b = new HashMap<>();
    this.c = new HashMap<>();

    d_3 = new r(defaultEventExecutor);

    List<Component<?>> components = new ArrayList<>();

    components.add(
        Component.of(d_3, r.class, Publisher.class, Subscriber.class));
    for (ComponentRegistrar registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    for (Component<?> component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }

    CycleDetector.detect(components);

    for (Component<?> component : components) {
      // Each component is created lazily through its factory on first access.
      a.put(component, new Lazy<>(() -> component.getFactory().create(new RestrictedComponentContainer(component, this))));
    }

    a();

    b();
  }

  private void a() {
    for (Map.Entry<Component<?>, Lazy<?>> e : a.entrySet()) {
      Component<?> component = e.getKey();
      if (!component.isValue()) {
        continue;
      }
      Lazy<?> provider = e.getValue();
      for (Class<?> intf : component.getProvidedInterfaces()) {
        b.put(intf, provider);
      }
    }
    c();
  }

  private void b() {

    Map<Class<?>, Set<Lazy<?>>> setDeps = new HashMap<>();
    for (Map.Entry<Component<?>, Lazy<?>> e : a.entrySet()) {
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
      c.put(entry.getKey(), provider);
    }
  }

  private void c() {
    for (Component<?> component : a.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        if (dependency.isRequired() && !b.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }

  public void a(boolean eager) {
    for (Map.Entry<Component<?>, Lazy<?>> entry : a.entrySet()) {
      Component<?> component = entry.getKey();
      Lazy<?> provider = entry.getValue();
      if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && eager)) {
        provider.get();
      }
    }
    d_3.a();
  }


  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    return (Provider<T>) b.get(anInterface);
  }


  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    Provider<Set<T>> provider = (Provider<Set<T>>) (Provider) c.get(anInterface);
    if (provider != null) {
      return provider;
    }
    return (Provider<Set<T>>) (Provider) e;
  }
}
