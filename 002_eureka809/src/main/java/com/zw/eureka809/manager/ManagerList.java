/*
 * Process-wide registry of every constructed Manager, held in a synchronized list so that
 * registrations from concurrent constructors are not lost.
 */
package com.zw.eureka809.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManagerList {

    public static ManagerList list;

    private List<Manager> managers = Collections.synchronizedList(new ArrayList<>());

    private ManagerList(){

    }

    /**
     * Synchronized lazy creation ensures that concurrent first callers share one instance instead
     * of each building its own list.
     */
    public static synchronized ManagerList getInstance(){
        if(list == null){
            list = new ManagerList();
        }

        return list;
    }

    public void add(Manager manager){
        managers.add(manager);
    }

    public List<Manager> getManagers() {
        return managers;
    }
}
