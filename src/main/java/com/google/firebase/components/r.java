package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements b.a.c.e.d, b.a.c.e.c {
  private final Map<Class<?>, ConcurrentHashMap<b.a.c.e.b_2<Object>, Executor>> a;
  private Queue<b.a.c.e.a_2<?>> b;
  private final Executor c;

  r(Executor executor) {
    this.a = new HashMap<>();
    this.b = new ArrayDeque<>();
    this.c = executor;
  }

  private synchronized Set<Map.Entry<b.a.c.e.b_2<Object>, Executor>> b(b.a.c.e.a_2<?> event) {
    Map<b.a.c.e.b_2<Object>, Executor> handlers = a.get(event.b());
    return (handlers == null) ? Collections.<Map.Entry<b.a.c.e.b_2<Object>, Executor>>emptySet() : handlers.entrySet();
  }

  void a() {
    Queue<b.a.c.e.a_2<?>> events = null;
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      }
    }
    if (events != null) {
      for (b.a.c.e.a_2<?> event : events) {
        a(event);
      }
    }
  }

  public void a(b.a.c.e.a_2<?> event) {
    u.a(event);
    synchronized (this) {
      // Events are queued until the pending ones have been drained.
      if (b != null) {
        b.add(event);
        return;
      }
    }
    for (final Map.Entry<b.a.c.e.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((b.a.c.e.b_2) entry.getKey()).a(event));
    }
  }

  @Override
  public <B> void a(Class<B> type, b.a.c.e.b_2<? super B> handler) {
    a(type, c, handler);
  }

  @Override
  public synchronized <B> void a(
      Class<B> type, Executor executor, b.a.c.e.b_2<? super B> handler) {
    u.a(type);
    u.a(handler);
    u.a(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    a.get(type).put((b.a.c.e.b_2<Object>) handler, executor);
  }
}
