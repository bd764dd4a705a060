/*
 * Base for caches that register themselves in ManagerList when constructed.
 */
package com.zw.eureka809.manager;

public abstract class Manager {

    protected Manager(){
        ManagerList.getInstance().add(this);
    }

    public abstract void cacheUselessClear();
}
