/*
 * Turns groups, users, plans, routes, points, fences, company ids and user ids into MQTT topic
 * strings with MQTTUtil.formatTopic, and passes them to the API's subscribe and unsubscribe calls.
 * Every API call runs on a single-thread executor, in the order it was queued and never on the
 * caller's thread. The diff and update variants build their topics on that executor too, then
 * queue a second task through subscribeTopics, which lands behind anything queued in the meantime.
 * Every subscribe uses QoS 0, and every boolean result is true regardless of outcome.
 */
package com.android.shuguotalk.manager;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.user.SGUser;
import com.android.shuguotalk_lib.utils.MQTTUtil;
import com.android.shuguotalk_lib.xunjian.Plan;
import com.android.shuguotalk_lib.xunjian.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubscribeManager {

    private static SubscribeManager instance;
    /**
     * A single worker thread keeps API calls in submission order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private API api;

    public SubscribeManager() {
        // The API is captured once, so this instance keeps using the object it received here.
        api = TalkEnvironment.getInstance().getApi();
    }

    /**
     * Synchronized on the class, so concurrent first calls create exactly one instance.
     */
    public synchronized static SubscribeManager getInstance() {
        if (instance == null) {
            instance = new SubscribeManager();
        }
        return instance;
    }

    /**
     * Queues the unsubscribe and returns before it runs, so callers see no API failure.
     */
    private void unsubscribeTopics(final String[] topics) {
        MLog.i("SubscribeManager", "unSubtopic:" + Arrays.toString(topics));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                api.unSubscribe(topics);
            }
        });
    }

    /**
     * topics and qos are parallel arrays, one QoS per topic, and the callers here always pass
     * equal lengths.
     */
    private void subscribeTopics(final String[] topics, final int[] qos) {
        MLog.i("SubscribeManager", "subTopic:" + Arrays.toString(topics));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                api.subscribe(topics, qos);
            }
        });
    }

    public boolean subscribeRouteId(long route_id) {

        String topic = MQTTUtil.formatTopic("multicast", "route@" + route_id);
        String[] topics = new String[]{topic};
        unsubscribeTopics(topics);
        return true;
    }

    public boolean subscribeGroup(SGGroup sgGroup) {
        String topic = MQTTUtil.formatTopic("multicast", "group@" + sgGroup.getGroupId());
        String[] topics = new String[]{topic};
        int[] qos = new int[]{0};
        subscribeTopics(topics, qos);
        return true;
    }

    public boolean subscribeUser(SGUser sgUser) {
        // Uses the broadcast channel with user@, while subscribeUserById uses unicast.
        String topic = MQTTUtil.formatTopic("broadcast", "user@" + sgUser.getuId());
        String[] topics = new String[]{topic};

        int[] qos = new int[]{0};
        subscribeTopics(topics, qos);
        return true;
    }

    /**
     * The topic is formatted on the worker thread, and subscribeTopics then queues the API call as
     * a further task that runs after anything queued in between.
     */
    public boolean subscribePlanUpdate(final Plan plan) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Renames the shared worker thread, and the name persists for every later task.
                Thread.currentThread().setName("SubscribeManager.subPlanUpdateOne");
                String topic = MQTTUtil.formatTopic("multicast", "plan@" + plan.getPlan_id());
                String[] topics = new String[]{topic};

                int[] qos = new int[]{0};
                subscribeTopics(topics, qos);
            }
        });
        return true;
    }

    public boolean subscribeRouteUpdate(final Route route) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subRouteUpdateOne");
                String topic = MQTTUtil.formatTopic("multicast", "route@" + route.getRoute_id());
                String[] topics = new String[]{topic};
                // A new int array already holds zeros, so Arrays.fill only makes QoS 0 explicit.
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);
                // The point task is queued before this route's subscribe, but it only queues its
                // own subscribe when it runs. So the route topic reaches the API first, then the
                // point topics.
                List<Long> uniquePointList = RouteManager.getInstance().getPointIds(route);
                subscribePointDiff(uniquePointList);

                subscribeTopics(topics, qos);
            }
        });
        return true;
    }

    public boolean subscribeUserById(String user_id) {
        String topic = MQTTUtil.formatTopic("unicast", "user@" + user_id);
        String[] topics = new String[]{topic};
        int[] qos = new int[]{0};
        subscribeTopics(topics, qos);
        return true;
    }

    public boolean subscribeGroupDiff(final Collection<SGGroup> groups) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subGroupDiff");
                List<String> topicList = new ArrayList<>();
                // An empty collection yields empty arrays, and they are still passed to the API.
                for (SGGroup group : groups) {
                    topicList.add(MQTTUtil.formatTopic("multicast", "group@" + group.getGroupId()));
                }
                String[] topics = topicList.toArray(new String[groups.size()]);
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);
                subscribeTopics(topics, qos);
            }
        });

        return true;
    }

    /**
     * Unlike subscribeGroupDiff, the topics are built on the caller's thread, so the list is read
     * before this method returns.
     */
    public boolean unsubscribeGroups(List<SGGroup> groups) {

        String[] topics = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("multicast", "group@" + groups.get(i).getGroupId());
        }
        unsubscribeTopics(topics);
        return true;
    }

    public void unsubscribeUserById(String user_id) {
        String topic = MQTTUtil.formatTopic("unicast", "user@" + user_id);
        String[] topics = new String[]{topic};
        unsubscribeTopics(topics);
    }

    public boolean subscribeGroupBroadcast(SGGroup sgGroup) {

        String topic = MQTTUtil.formatTopic("broadcast", "group@" + sgGroup.getGroupId());
        String[] topics = new String[]{topic};

        int[] qos = new int[]{0};
        subscribeTopics(topics, qos);
        return true;
    }

    public boolean unsubscribePlanUpdate(final Plan plan) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subPlanUpdateOne");
                String topic = MQTTUtil.formatTopic("multicast", "plan@" + plan.getPlan_id());
                String[] topics = new String[]{topic};

                unsubscribeTopics(topics);
            }
        });
        return true;
    }

    public boolean subscribeUserDiff(final Collection<SGUser> users) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subUserDiff");
                List<String> topicList = new ArrayList<>();
                String topicPrex = MQTTUtil.formatTopic("broadcast", "user@");
                for (SGUser user : users) {
                    topicList.add(topicPrex + user.getuId());
                }
                String[] topics = topicList.toArray(new String[users.size()]);
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);
                subscribeTopics(topics, qos);
            }
        });
        return true;
    }


    public boolean unsubscribeUsers(List<SGUser> users) {

        String[] topics = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("broadcast", "user@" + users.get(i).getuId());
        }

        unsubscribeTopics(topics);
        return true;
    }

    /**
     * Null or empty input returns before any work. Copying into a list lets the topics be filled
     * by index.
     */
    public void unsubscribeFences(Collection<String> fenceIds) {
        MLog.i("SubscribeManager", "unSubFenceDiff:" + fenceIds);
        if (fenceIds == null || fenceIds.size() < 1) return;
        List<String> fences = new ArrayList<>(fenceIds);
        String[] topics = new String[fences.size()];
        for (int i = 0; i < fences.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("broadcast", "fence@" + fences.get(i));
        }
        unsubscribeTopics(topics);
    }

    public boolean unsubscribeGroupBroadcast(SGGroup sgGroup) {
        String topic = MQTTUtil.formatTopic("broadcast", "group@" + sgGroup.getGroupId());
        String[] topics = new String[]{topic};
        unsubscribeTopics(topics);
        return true;
    }

    public boolean subscribeGroupById(String group_id) {
        String topic = MQTTUtil.formatTopic("multicast", "group@" + group_id);
        String[] topics = new String[]{topic};
        unsubscribeTopics(topics);
        return true;
    }


    public boolean subscribePlanDiff(final List<Plan> plans) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subGroupDiff");
                List<String> topicList = new ArrayList<>();
                for (Plan plan : plans) {
                    topicList.add(MQTTUtil.formatTopic("multicast", "plan@" + plan.getPlan_id()));
                }
                String[] topics = topicList.toArray(new String[plans.size()]);
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);
                subscribeTopics(topics, qos);
            }
        });
        return true;
    }


    public void subscribeFences(Collection<String> fenceIds) {
        // The collection's iteration order fixes the topic order. i advances once per element, so
        // topics and qos have the same length.
        String[] topics = new String[fenceIds.size()];
        int i = 0;
        for (String fence_id : fenceIds) {
            topics[i] = MQTTUtil.formatTopic("broadcast", "fence@" + fence_id);
            i++;
        }
        int[] qos = new int[fenceIds.size()];
        Arrays.fill(qos, 0);
        subscribeTopics(topics, qos);
    }

    public boolean subscribeCompany(String company_id) {
        String topic = MQTTUtil.formatTopic("broadcast", "company@" + company_id);
        String[] topics = new String[]{topic};
        int[] qos = new int[]{0};
        subscribeTopics(topics, qos);
        return true;
    }

    public boolean unsubscribePlans(List<Plan> plans) {

        // Topics are built on the caller's thread, like unsubscribeGroups.
        String[] topics = new String[plans.size()];
        for (int i = 0; i < plans.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("multicast", "plan@" + plans.get(i).getPlan_id());
        }
        unsubscribeTopics(topics);
        return true;
    }

    public boolean unsubscribeCompany(String company_id) {
        String topic = MQTTUtil.formatTopic("broadcast", "company@" + company_id);
        String[] topics = new String[]{topic};
        int[] qos = new int[]{0};
        unsubscribeTopics(topics);
        return true;
    }

    public boolean subscribeRouteDiff(final List<Route> routes) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subGroupDiff");
                List<String> topicList = new ArrayList<>();
                for (Route route : routes) {
                    topicList.add(MQTTUtil.formatTopic("multicast", "route@" + route.getRoute_id()));
                }
                String[] topics = topicList.toArray(new String[routes.size()]);
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);

                // The unique point ids are computed on the worker from the routes passed in. As in
                // subscribeRouteUpdate, the route subscribe is queued before the point subscribe
                // and therefore runs first.
                List<Long> uniquePointList = RouteManager.getInstance().getUniquePointIds(routes);
                subscribePointDiff(uniquePointList);

                subscribeTopics(topics, qos);
            }
        });
        return true;
    }

    public boolean unsubscribeUserBroadcast(String user_id) {
        String topic = MQTTUtil.formatTopic("broadcast", "user@" + user_id);
        String[] topics = new String[]{topic};
        unsubscribeTopics(topics);
        return true;
    }

    public boolean unsubscribeRoutes(List<Route> routes) {
        // Point topics are unsubscribed before route topics. Both tasks are queued directly from
        // this thread, so the API sees them in that order.
        String[] topics = new String[routes.size()];
        for (int i = 0; i < routes.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("multicast", "route@" + routes.get(i).getRoute_id());
        }
        unsubscribePoints(RouteManager.getInstance().getUniquePointIds(routes));
        unsubscribeTopics(topics);
        return true;
    }


    /**
     * Builds point@ topics on the worker, then queues the subscribe as a separate task. It is also
     * used by the route subscribe methods.
     */
    public boolean subscribePointDiff(final List<Long> pointIds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SubscribeManager.subGroupDiff");
                List<String> topicList = new ArrayList<>();
                for (long point_id : pointIds) {
                    topicList.add(MQTTUtil.formatTopic("multicast", "point@" + point_id));
                }
                String[] topics = topicList.toArray(new String[pointIds.size()]);
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 0);
                subscribeTopics(topics, qos);
            }
        });
        return true;
    }

    public boolean unsubscribePoints(final List<Long> pointIds) {
        // Topics are built on the caller's thread, then one unsubscribe task is queued.
        String[] topics = new String[pointIds.size()];
        for (int i = 0; i < pointIds.size(); i++) {
            topics[i] = MQTTUtil.formatTopic("multicast", "point@" + pointIds.get(i));
        }
        unsubscribeTopics(topics);
        return true;
    }
}
