package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

class r implements Publisher, Subscriber {
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a;
  private Queue<Event<?>> b;
  private final Executor c;

  r(Executor executor) {
    this.a = new HashMap<>();
    this.b = new ArrayDeque<>();
    this.c = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = a.get(event.getType());
    return (handlers == null) ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet() : handlers.entrySet();
  }

  void a() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Events are queued until the pending ones have been drained.
      if (b != null) {
        b.add(event);
        return;
      }
    }
    for (final Map.Entry<EventHandler<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <B> void subscribe(Class<B> type, EventHandler<? super B> handler) {
    subscribe(type, c, handler);
  }

  @Override
  public synchronized <B> void subscribe(
      Class<B> type, Executor executor, EventHandler<? super B> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    a.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <B> void unsubscribe(Class<B> type, EventHandler<? super B> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!a.containsKey(type)) {
      return;
    }
    a.get(type).remove(handler);
    if (a.get(type).isEmpty()) {
      a.remove(type);
    }
  }
}
