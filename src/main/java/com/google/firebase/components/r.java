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
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap;
  private Queue<Event<?>> pendingEvents;
  private final Executor defaultExecutor;

  r(Executor executor) {
    this.handlerMap = new HashMap<>();
    this.pendingEvents = new ArrayDeque<>();
    this.defaultExecutor = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    return (handlers == null) ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet() : handlers.entrySet();
  }

  void enablePublishingAndFlushPending() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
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
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <B> void subscribe(Class<B> type, EventHandler<? super B> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <B> void subscribe(
      Class<B> type, Executor executor, EventHandler<? super B> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <B> void unsubscribe(Class<B> type, EventHandler<? super B> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!handlerMap.containsKey(type)) {
      return;
    }
    handlerMap.get(type).remove(handler);
    if (handlerMap.get(type).isEmpty()) {
      handlerMap.remove(type);
    }
  }
}
