package org.prineza.classes;

import io.grpc.netty.shaded.io.netty.util.concurrent.EventExecutor;
import io.grpc.netty.shaded.io.netty.util.concurrent.Future;
import io.grpc.netty.shaded.io.netty.util.concurrent.Promise;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.prineza.database.Repository;

/**
 * Keeps the plans of each user in memory once read: connections take the active plan and add
 * their traffic here, PlanFlusher writes it in the background, and the counted traffic is written
 * when a user's last connection closes, before a plan is changed and when the program ends.
 */
public class TrafficPlanManager {

    private static final MyLog logger = new MyLog(TrafficPlanManager.class);
    /**
     * Set by getInstance(Repository) and cleared by shutdown, so getInstance() returns null before
     * the first call and after shutdown.
     */
    private static TrafficPlanManager INSTANCE;

    private final Repository mRepository;
    private final PlanFlusher mPlanFlusher;
    /**
     * One thread, so reads of active plans run one at a time and off the Netty event loops.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Filled by getUser the first time a username is used.
     */
    private final Map<String, UserTraffic> mUsers = new ConcurrentHashMap<>();

    private TrafficPlanManager(Repository repository) {
        mRepository = repository;
        mPlanFlusher = new PlanFlusher(repository);
        mPlanFlusher.start();
    }

    public static synchronized TrafficPlanManager getInstance(Repository repository) {
        if (INSTANCE == null) {
            INSTANCE = new TrafficPlanManager(repository);
        }
        return INSTANCE;
    }

    public static synchronized TrafficPlanManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the active plan off the event loop; the future completes on the given executor.
     */
    public Future<UserTrafficPlan> getActiveUserPlan(String username, EventExecutor executor) {
        // The promise belongs to the caller's executor, so its listeners run on that event loop
        // and not on mExecutorService.
        Promise<UserTrafficPlan> promise = executor.newPromise();
        mExecutorService.execute(() -> {
            try {
                promise.setSuccess(getActiveUserPlanSync(username));
            } catch (Exception e) {
                promise.setFailure(e);
            }
        });
        return promise;
    }

    /**
     * The valid plan with the lowest index, or null.
     */
    public UserTrafficPlan getActiveUserPlanSync(String username) {
        UserTraffic user = getUser(username);
        synchronized (user) {
            // This is the first valid plan in index order, because readPlans keeps plans sorted.
            return activePlan(user);
        }
    }

    public void addTraffic(String username, long bytes) {
        UserTraffic user = getUser(username);
        synchronized (user) {
            // Traffic goes only to the active plan. With no valid plan, the bytes are not counted.
            UserTrafficPlan plan = activePlan(user);
            if (plan != null) {
                // This can push the plan past its limit. The next activePlan call then moves on to
                // the next valid plan.
                plan.traffic += bytes;
                // The flusher keeps what it is given and takes the difference to the next one,
                // so it gets a copy.
                mPlanFlusher.put(plan.copy());
            }
        }
    }

    public void clientActivated(String username) {
        UserTraffic user = getUser(username);
        synchronized (user) {
            user.connections++;
        }
    }

    public void clientInactivated(String username) {
        UserTraffic user = getUser(username);
        synchronized (user) {
            // Only the close that brings the count to zero writes the traffic.
            if (--user.connections == 0) {
                flush(username);
            }
        }
    }

    /**
     * Writes the traffic counted for the user, if the user is loaded.
     */
    public void flush(String username) {
        // Uses get rather than getUser, so a flush for a user who was never loaded reads nothing
        // from the database.
        UserTraffic user = mUsers.get(username);
        if (user == null) {
            return;
        }
        synchronized (user) {
            try {
                // A failure is logged, not thrown, because the callers are a closing connection
                // and shutdown.
                writeTraffic(user);
            } catch (SQLException e) {
                logger.getLogger().error("Error when writing traffic of user {}", username, e);
            }
        }
    }

    /**
     * Changes the plan at the index, or adds a plan when the user has none there.
     */
    public boolean changePlan(String username, int index, int period, int trafficPerMonth, String expireDate) throws SQLException {
        UserTraffic user = getUser(username);
        synchronized (user) {
            // Counted traffic is written first, because readPlans below replaces the in-memory
            // plans with the stored ones.
            writeTraffic(user);
            UserTrafficPlan plan = user.plans.stream().filter(p -> p.index == index).findFirst().orElse(null);
            int count;
            if (plan != null) {
                // The null traffic keeps the stored traffic.
                count = mRepository.updateUserTrafficPlan(new UserTrafficPlanUpdate(plan.id, null, trafficPerMonth, expireDate, period));
            } else {
                plan = new UserTrafficPlan();
                // index stays 0 here. The plans read back below carry the index the repository
                // gave.
                plan.id = UUID.randomUUID().toString();
                plan.username = username;
                plan.trafficPerMonth = trafficPerMonth;
                plan.expireDate = expireDate;
                plan.setPeriod(period);
                count = mRepository.addUserTrafficPlan(plan);
            }
            // Reread so the list stays sorted by index and matches the database.
            user.plans = readPlans(username);
            return count > 0;
        }
    }

    public boolean deletePlan(String username, int index) throws SQLException {
        UserTraffic user = getUser(username);
        synchronized (user) {
            writeTraffic(user);
            int count = mRepository.deleteUserTrafficPlan(username, index);
            user.plans = readPlans(username);
            return count > 0;
        }
    }

    public List<UserTrafficPlan> getAllPlans(String username) {
        UserTraffic user = getUser(username);
        synchronized (user) {
            // Copies, so callers can't change the counted traffic outside the user's lock.
            return user.plans.stream().map(UserTrafficPlan::copy).collect(Collectors.toList());
        }
    }

    /**
     * Stops the flusher, then writes the traffic counted for every user.
     */
    public void shutdown() {
        // Cleared first, so getInstance() returns null to callers from here on.
        synchronized (TrafficPlanManager.class) {
            INSTANCE = null;
        }
        mExecutorService.shutdown();
        // The flusher is stopped and drained before the final writes below.
        mPlanFlusher.shutdown();
        mPlanFlusher.awaitTermination();
        for (String username : mUsers.keySet()) {
            flush(username);
        }
    }

    private UserTraffic getUser(String username) {
        // The database read runs inside computeIfAbsent, so connections arriving together read a
        // user once. A failed read stores nothing, and the next call tries again.
        return mUsers.computeIfAbsent(username, name -> {
            UserTraffic user = new UserTraffic();
            try {
                user.plans = readPlans(name);
            } catch (SQLException e) {
                throw new IllegalStateException("Can not read plans of user " + name, e);
            }
            return user;
        });
    }

    private UserTrafficPlan activePlan(UserTraffic user) {
        for (UserTrafficPlan plan : user.plans) {
            if (plan.isValid()) {
                return plan;
            }
        }
        return null;
    }

    private List<UserTrafficPlan> readPlans(String username) throws SQLException {
        List<UserTrafficPlan> plans = mRepository.getUserPlans(username);
        // Sorted by index, so activePlan and the index lookups walk the plans in order.
        plans.sort(Comparator.comparingInt(p -> p.index));
        return plans;
    }

    private void writeTraffic(UserTraffic user) throws SQLException {
        for (UserTrafficPlan plan : user.plans) {
            // Every loaded plan is written, not only the active one.
            mRepository.updateTraffic(plan, plan.traffic);
        }
    }
}
