// Stand-in for Forge 1.5.2's EventBus: calls each registered @ForgeSubscribe method whose parameter
// takes the posted event.
package net.minecraftforge.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(ForgeSubscribe.class)) {
                listeners.add(new Object[] { target, method });
            }
        }
    }

    /** Returns whether the event ended up cancelled. */
    public boolean post(Event event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            // Runs every matching handler in registration order, even after the event is
            // cancelled; Forge sorts handlers by priority and skips cancelled events by default.
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener[0], event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event.isCanceled();
    }
}
