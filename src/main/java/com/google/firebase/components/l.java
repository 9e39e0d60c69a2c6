package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class l extends a_2 {
  private static final b.a.c.g.a_2<Set<Object>> e = Collections::emptySet;

  private final Map<d<?>, s<?>> a;
  private final Map<Class<?>, s<?>> b;
  private final Map<Class<?>, s<Set<?>>> c;
  private final r d_3;


  public l(
      Executor defaultEventExecutor,
      Iterable<h> registrars,
      d<?>... additionalComponents) {
    this.a = new HashMap<>();
    this.b = new HashMap<>();
    this.c = new HashMap<>();

    d_3 = new r(defaultEventExecutor);

    List<d<?>> components = new ArrayList<>();

    components.add(
        d.a(d_3, r.class, b.a.c.e.d.class, b.a.c.e.c.class));
    for (h registrar : registrars) {
      components.addAll(registrar.getComponents());
    }
    for (d<?> component : additionalComponents) {
      if (component != null) {
        components.add(component);
      }
    }

    m.a(components);

    for (d<?> component : components) {
      // Each component is created lazily through its factory on first access.
      a.put(component, new s<>(() -> component.b().a(new v(component, this))));
    }

    a();

    b();
  }

  private void a() {
    for (Map.Entry<d<?>, s<?>> e : a.entrySet()) {
      d<?> component = e.getKey();
      if (!component.g()) {
        continue;
      }
      s<?> provider = e.getValue();
      for (Class<?> intf : component.c()) {
        b.put(intf, provider);
      }
    }
    c();
  }

  private void b() {

    Map<Class<?>, Set<s<?>>> setDeps = new HashMap<>();
    for (Map.Entry<d<?>, s<?>> e : a.entrySet()) {
      d<?> component = e.getKey();
      if (component.g()) {
        continue;
      }
      s<?> provider = e.getValue();
      for (Class<?> intf : component.c()) {
        if (!setDeps.containsKey(intf)) {
          setDeps.put(intf, new HashSet<s<?>>());
        }
        setDeps.get(intf).add(provider);
      }
    }

    for (Map.Entry<Class<?>, Set<s<?>>> entry : setDeps.entrySet()) {
      Set<s<?>> providers = entry.getValue();
      // Resolves every provider of the interface into one read-only set.
      s<Set<?>> provider = new s<>(() -> {
        Set<Object> set = new HashSet<>();
        for (s<?> lazy : providers) {
          set.add(lazy.get());
        }
        return Collections.unmodifiableSet(set);
      });
      c.put(entry.getKey(), provider);
    }
  }

  private void c() {
    for (d<?> component : a.keySet()) {
      for (n dependency : component.a()) {
        if (dependency.c() && !b.containsKey(dependency.a())) {
          throw new t(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.a()));
        }
      }
    }
  }

  public void a(boolean eager) {
    for (Map.Entry<d<?>, s<?>> entry : a.entrySet()) {
      d<?> component = entry.getKey();
      s<?> provider = entry.getValue();
      if (component.e() || (component.f() && eager)) {
        provider.get();
      }
    }
    d_3.a();
  }


  @Override
  public <T> b.a.c.g.a_2<T> c(Class<T> anInterface) {
    u.a(anInterface, "Null interface requested.");
    return (b.a.c.g.a_2<T>) b.get(anInterface);
  }


  @Override
  public <T> b.a.c.g.a_2<Set<T>> d(Class<T> anInterface) {
    b.a.c.g.a_2<Set<T>> provider = (b.a.c.g.a_2<Set<T>>) (b.a.c.g.a_2) c.get(anInterface);
    if (provider != null) {
      return provider;
    }
    return (b.a.c.g.a_2<Set<T>>) (b.a.c.g.a_2) e;
  }
}
