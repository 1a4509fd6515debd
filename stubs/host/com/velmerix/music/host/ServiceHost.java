/*
 * Stand-in for the part of Android's service host that Robolectric lacks (test class path only).
 * Robolectric runs one process and starts no service when the app binds or starts one. Installed,
 * this host creates PlayerService and FileOpenerService when the app binds or starts them, calls
 * onCreate / onBind / onRebind / onStartCommand / onUnbind / onDestroy in Android's order, and
 * hands the service's binder to the app's ServiceConnection.
 * The services run on the main looper, which stands for the main thread of each process. A service
 * that the manifest puts in a process of its own (android:process) gets a proxy binder: a call made
 * from the main thread is carried out on a binder thread, with its arguments and result parcelled,
 * while the main thread runs only the service's own due messages, as the service's own process
 * would; the app's messages wait, as its blocked main thread would.
 */
package com.velmerix.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;

import com.velmerix.music.service.FileOpenerService;
import com.velmerix.music.service.PlayerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

public final class ServiceHost {
    private static final long STEP_MS = 50;
    private static final long CALL_TIMEOUT_NS = 20_000_000_000L;

    private static final Map<String, Record> records = new LinkedHashMap<>();
    private static Handler main;
    private static ServiceConnection lastConnection;
    private static final ExecutorService binderThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "binder");
        t.setDaemon(true);
        return t;
    });

    private ServiceHost() {
    }

    /** Makes bindService / startService / stopService / unbindService of the app's services work. */
    public static void install(Application app) {
        records.clear();
        lastConnection = null;
        main = new Handler(Looper.getMainLooper());
        for (Class<? extends Service> c : List.of(PlayerService.class, FileOpenerService.class)) {
            ComponentName name = new ComponentName(app, c);
            boolean remote;
            try {
                ServiceInfo info = app.getPackageManager().getServiceInfo(name, 0);
                remote = info.processName != null && !info.processName.equals(app.getPackageName());
            } catch (Exception e) {
                remote = false;
            }
            records.put(c.getName(), new Record(c, name, remote));
        }
        ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        replace(si, "boundServiceConnections", new HookList<ServiceConnection>() {
            @Override
            void added(ServiceConnection conn) {
                lastConnection = conn;
            }
        });
        replace(si, "startedServices", new HookList<Intent.FilterComparison>() {
            @Override
            void added(Intent.FilterComparison f) {
                Record r = recordFor(f.getIntent());
                if (r != null && !calledFrom("bindService")) {
                    main.post(() -> r.start(f.getIntent()));
                }
            }
        });
        replace(si, "stoppedServices", new HookList<Intent.FilterComparison>() {
            @Override
            void added(Intent.FilterComparison f) {
                Record r = recordFor(f.getIntent());
                if (r != null) {
                    main.post(r::stop);
                }
            }
        });
        replace(si, "unboundServiceConnections", new HookList<ServiceConnection>() {
            @Override
            void added(ServiceConnection conn) {
                main.post(() -> {
                    for (Record r : new ArrayList<>(records.values())) {
                        r.unbind(conn);
                    }
                });
            }
        });
        replace(si, "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
            @Override
            public boolean containsKey(Object key) {
                return recordFor(((Intent.FilterComparison) key).getIntent()) != null || super.containsKey(key);
            }

            @Override
            public Object getOrDefault(Object key, Object d) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                Record r = recordFor(intent);
                if (r == null || !calledFrom("bindService")) {
                    return super.getOrDefault(key, d);
                }
                IBinder binder = r.bind(intent, lastConnection);
                try {
                    return Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                            .getConstructor(ComponentName.class, IBinder.class).newInstance(r.name, binder);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Advances the main looper clock by millis, in steps, giving the players' threads time to run. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += STEP_MS) {
            for (Record r : records.values()) {
                if (r.crash != null) {
                    Throwable e = r.crash;
                    r.crash = null;
                    throw new IllegalStateException(r.type.getSimpleName() + " crashed in a binder call", e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, millis - t)));
            waitForBackground();
            for (Record r : new ArrayList<>(records.values())) {
                r.checkStopSelf();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the threads that run beside the main looper (AsyncTask's pool, the architecture
     * components' disk executor, the players' threads) time to finish what the last step started,
     * as a device would between two frames.
     */
    private static void waitForBackground() {
        long end = System.nanoTime() + 2_000_000_000L;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while ((busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) || busy(diskExecutor()))
                && System.nanoTime() < end);
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        return pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    private static ThreadPoolExecutor diskExecutor() {
        try {
            Field f = DefaultTaskExecutor.class.getDeclaredField("mDiskIO");
            f.setAccessible(true);
            Field d = ArchTaskExecutor.class.getDeclaredField("mDefaultTaskExecutor");
            d.setAccessible(true);
            Object pool = f.get(d.get(ArchTaskExecutor.getInstance()));
            return pool instanceof ThreadPoolExecutor ? (ThreadPoolExecutor) pool : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The running PlayerService, or null when none is created. */
    public static PlayerService playerService() {
        return (PlayerService) records.get(PlayerService.class.getName()).service;
    }

    private static Record recordFor(Intent intent) {
        ComponentName c = intent == null ? null : intent.getComponent();
        return c == null ? null : records.get(c.getClassName());
    }

    private static boolean calledFrom(String method) {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (e.getMethodName().equals(method) && e.getClassName().equals(ShadowInstrumentation.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void replace(Object target, String field, Object value) {
        try {
            Field f = ShadowInstrumentation.class.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(target);
            if (old instanceof List) {
                ((List) value).addAll((List) old);
            } else if (old instanceof Map) {
                ((Map) value).putAll((Map) old);
            }
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric's ShadowInstrumentation has no field " + field, e);
        }
    }

    private static Object field(Class<?> type, String name, Object target) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private abstract static class HookList<T> extends ArrayList<T> {
        @Override
        public boolean add(T t) {
            boolean added = super.add(t);
            added(t);
            return added;
        }

        abstract void added(T t);
    }

    /** One service component: its instance while created, its bindings and its started state. */
    private static final class Record {
        final Class<? extends Service> type;
        final ComponentName name;
        final boolean remote;
        Service service;
        IBinder binder;
        boolean started;
        boolean rebind;
        boolean stopSelfSeen;
        Throwable crash;
        int startId;
        final Map<ServiceConnection, Intent> connections = new LinkedHashMap<>();
        final IBinder proxy = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                IBinder target = binder;
                if (service == null || target == null) {
                    throw new DeadObjectException();
                }
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    return target.transact(code, data, reply, flags);
                }
                // The binder thread works on parcels of its own, so that a call given up on never
                // writes into the caller's parcels after they went back to the pool.
                Parcel in = Parcel.obtain();
                Parcel out = Parcel.obtain();
                in.appendFrom(data, 0, data.dataSize());
                Future<Boolean> call = binderThreads.submit(() -> target.transact(code, in, out, flags));
                long end = System.nanoTime() + CALL_TIMEOUT_NS;
                while (true) {
                    try {
                        boolean result = call.get(1, TimeUnit.MILLISECONDS);
                        if (reply != null) {
                            reply.appendFrom(out, 0, out.dataSize());
                        }
                        in.recycle();
                        out.recycle();
                        return result;
                    } catch (java.util.concurrent.TimeoutException e) {
                        if (System.nanoTime() > end) {
                            died(new IllegalStateException("a binder call did not return within "
                                    + CALL_TIMEOUT_NS / 1_000_000_000L + " s"));
                        }
                        runServiceMessages();
                    } catch (java.util.concurrent.ExecutionException e) {
                        if (e.getCause() instanceof RemoteException) {
                            throw (RemoteException) e.getCause();
                        }
                        throw new RuntimeException(e.getCause());
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        /**
         * While the main thread waits in a call, runs only the due messages that the service's
         * own code posted (runnables of its inner classes), as its own process's main thread
         * would; the app's messages wait, as its blocked main thread would.
         */
        void runServiceMessages() throws DeadObjectException {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            String prefix = type.getName() + "$";
            while (true) {
                Message found = null;
                synchronized (queue) {
                    for (Message m = (Message) field(MessageQueue.class, "mMessages", queue); m != null;
                            m = (Message) field(Message.class, "next", m)) {
                        if (m.getWhen() > SystemClock.uptimeMillis()) {
                            break;
                        }
                        Runnable r = m.getCallback();
                        if (r != null && m.getTarget() != null && r.getClass().getName().startsWith(prefix)) {
                            found = m;
                            break;
                        }
                    }
                }
                if (found == null) {
                    return;
                }
                Runnable r = found.getCallback();
                found.getTarget().removeCallbacks(r);
                try {
                    r.run();
                } catch (RuntimeException | Error e) {
                    died(e);
                }
            }
        }

        /**
         * The service's process died: the service is gone without onDestroy, the caller gets a
         * DeadObjectException, and the next idle() reports the cause.
         */
        void died(Throwable e) throws DeadObjectException {
            crash = e;
            service = null;
            binder = null;
            started = false;
            connections.clear();
            throw new DeadObjectException(type.getSimpleName() + " died: " + e);
        }

        Record(Class<? extends Service> type, ComponentName name, boolean remote) {
            this.type = type;
            this.name = name;
            this.remote = remote;
        }

        void create() {
            if (service == null) {
                service = Robolectric.buildService(type).get();
                service.onCreate();
            }
        }

        IBinder bind(Intent intent, ServiceConnection conn) {
            create();
            if (binder == null) {
                binder = service.onBind(intent);
            } else if (connections.isEmpty() && rebind) {
                rebind = false;
                service.onRebind(intent);
            }
            if (conn != null) {
                connections.put(conn, intent);
            }
            return remote ? proxy : binder;
        }

        void start(Intent intent) {
            create();
            started = true;
            service.onStartCommand(intent, 0, ++startId);
        }

        void stop() {
            started = false;
            destroyIfUnused();
        }

        void unbind(ServiceConnection conn) {
            Intent intent = connections.remove(conn);
            if (intent != null && connections.isEmpty() && service != null) {
                rebind = service.onUnbind(intent);
                destroyIfUnused();
            }
        }

        void checkStopSelf() {
            if (service != null && !stopSelfSeen && ((ShadowService) Shadow.extract(service)).isStoppedBySelf()) {
                stopSelfSeen = true;
                stop();
            }
        }

        void destroyIfUnused() {
            if (service != null && !started && connections.isEmpty()) {
                Service s = service;
                service = null;
                binder = null;
                rebind = false;
                stopSelfSeen = false;
                s.onDestroy();
            }
        }
    }
}
