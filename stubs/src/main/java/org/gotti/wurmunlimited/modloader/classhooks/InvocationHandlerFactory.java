/* Stand-in for the mod loader's hook handler factory. */
package org.gotti.wurmunlimited.modloader.classhooks;

import java.lang.reflect.InvocationHandler;

public interface InvocationHandlerFactory {
    InvocationHandler createInvocationHandler();
}
