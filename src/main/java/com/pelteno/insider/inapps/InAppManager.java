/*
 * Keeps the in-app messages loaded from JSON, grouped by trigger name and sorted by
 * PriorityComparator. It also tracks which in-app is showing on each activity, keyed by the
 * activity's simple class name. loadInApps and onEventTriggered fill the trigger map, and
 * showInApp picks the first not-yet-shown entry for a screen and records it as active.
 * isOrientationValid, pauseInApp and destroyInApp keep that record in step with the screen, and
 * collectPayload gathers results, dismisses everything and empties both maps. Neither map is
 * synchronized; only loadInApp takes the object's lock.
 */
package com.pelteno.insider.inapps;

import android.app.Activity;
import android.content.res.Configuration;

import com.pelteno.insider.ActivityConstants;
import com.pelteno.insider.Insider;
import com.pelteno.insider.f.ExportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppManager {
    /**
     * Maps each trigger name to its in-apps, with each list re-sorted after every insert. The
     * first element is the one getTriggerInfo and onScreenChanged use.
     */
    private HashMap<String, ArrayList<InAppController>> inAppsByTrigger;
    /**
     * Maps an activity's simple class name to the in-app currently shown there, so two activities
     * of the same class share one slot.
     */
    private HashMap<String, InAppController> activeInApps;

    public InAppManager() {
        this.inAppsByTrigger = new HashMap<>();
        this.activeInApps = new HashMap<>();
    }

    /**
     * Appends the in-app, then re-sorts the whole list. Collections.sort is stable, so in-apps
     * that compare equal keep the order they arrived in.
     */
    private void addInApp(String key, InAppController inapp) {
        try {
            ArrayList<InAppController> inappList = inAppsByTrigger.get(key);
            if (inappList == null) {
                inappList = new ArrayList<>();
            }
            inappList.add(inapp);
            Collections.sort(inappList, new PriorityComparator());
            inAppsByTrigger.put(key, inappList);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * "trigger", "show_type", "priority" and "content" are required; if one is missing, the call
     * throws, reports the error and adds nothing. "delay", "inapp_id" and "variant_id" default to
     * 0. "trigger_count" defaults to -1, which PriorityComparator treats as having no position.
     */
    private void parseInApp(JSONObject json) {
        try {
            String screen = json.getString("trigger");
            int delay = json.has("delay") ? json.getInt("delay") : 0;
            int inappId = json.has("inapp_id") ? json.getInt("inapp_id") : 0;
            int variant = json.has("variant_id") ? json.getInt("variant_id") : 0;
            int position = json.has("trigger_count") ? json.getInt("trigger_count") : -1;
            InAppController inapp = new InAppController.InAppBuilder()
                    .setJson(json.getJSONObject("content"))
                    .setVariantId(variant)
                    .setInappId(inappId)
                    .setTrigger(json.getString("show_type"))
                    .setPriority(json.getInt("priority"))
                    .setDelaySeconds(delay)
                    .setScreen(screen)
                    .setPosition(position)
                    .build();
            addInApp(screen, inapp);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Each entry of "connected_inapps" is parsed as its own in-app under its own trigger, and an
     * entry that parseInApp rejects is skipped. The key is then removed from the passed object, so
     * the same content object used later no longer carries it.
     */
    private void parseConnectedInApps(JSONObject json) {
        try {
            if (json.has("connected_inapps")) {
                JSONArray connectedInApps = json.getJSONArray("connected_inapps");
                for (int i = 0; i < connectedInApps.length(); i++) {
                    parseInApp(connectedInApps.getJSONObject(i));
                }
                json.remove("connected_inapps");
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Guards pauseInApp and destroyInApp so that they act only when a non-null controller is
     * recorded for that class name.
     */
    private boolean hasActiveInApp(String screen) {
        return activeInApps != null
                && activeInApps.size() > 0
                && activeInApps.containsKey(screen)
                && activeInApps.get(screen) != null;
    }

    private void removeInApps(String key) {
        try {
            inAppsByTrigger.remove(key);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Walks every in-app under every trigger. It keeps non-empty seen JSON as events and non-empty
     * input JSON as attributes, and dismisses each in-app. Both maps are then cleared, so nothing
     * is loaded or active until in-apps are loaded again. If one in-app throws, the loop stops,
     * the maps stay as they are, and the returned payload keeps its empty arrays, because the
     * setters run only after the loop.
     */
    public ExportData collectPayload() {
        ExportData payload = new ExportData();
        try {
            JSONArray events = new JSONArray();
            JSONArray attributes = new JSONArray();
            for (String key : inAppsByTrigger.keySet()) {
                ArrayList<InAppController> arr = inAppsByTrigger.get(key);
                if (arr == null || arr.size() <= 0) {
                    continue;
                }
                for (InAppController inapp : arr) {
                    JSONObject seen = inapp.buildSeenJson();
                    if (seen.length() > 0) {
                        events.put(seen);
                    }
                    JSONObject input = inapp.buildInputJson();
                    if (input.length() > 0) {
                        attributes.put(input);
                    }
                    inapp.dismiss();
                }
            }
            if (events.length() > 0) {
                payload.setEvents(events);
            }
            if (attributes.length() > 0) {
                payload.setAttributes(attributes);
            }
            inAppsByTrigger.clear();
            activeInApps.clear();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return payload;
    }

    /**
     * Reports the id and variant of the first in-app for the screen, which is the highest-ranked
     * one after sorting. An unknown screen gives an empty object.
     */
    public JSONObject getTriggerInfo(String screenName) {
        JSONObject info = new JSONObject();
        try {
            ArrayList<InAppController> inapps = getInAppsForTrigger(screenName);
            if (inapps.size() > 0) {
                InAppController inapp = inapps.get(0);
                info.put("inapp_id", inapp.getInappId());
                info.put("variant_id", inapp.getVariantId());
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return info;
    }

    /**
     * Called for its side effects only: isOrientationValid may show the recorded in-app again or
     * drop it, and its boolean result is discarded.
     */
    public void onActivityResumed(Activity activity) {
        isOrientationValid(activity);
    }

    /**
     * eventName holds JSON object text, not a plain name. It becomes the content of a synthetic
     * in-app with ids 0 and priority 30, which replaces the event-trigger list and is marked
     * active on the given activity.
     */
    public void onEventTriggered(String eventName, Activity activity) {
        try {
            JSONObject json = new JSONObject(eventName);
            removeInApps(ActivityConstants.CLEARED_EVENT_TRIGGER);
            // Connected in-apps are parsed first and removed from json, so the event in-app built
            // next carries content without them.
            parseConnectedInApps(json);
            InAppController inapp = new InAppController.InAppBuilder()
                    .setJson(json)
                    .setVariantId(0)
                    .setInappId(0)
                    .setTrigger("event")
                    .setPriority(30)
                    .setDelaySeconds(0)
                    .setScreen(ActivityConstants.EVENT_TRIGGER)
                    .build();
            // Dropping the old list here, after the connected in-apps were added, means the new
            // in-app is the only entry under EVENT_TRIGGER afterwards. That includes dropping any
            // connected in-app that named the same trigger.
            removeInApps(ActivityConstants.EVENT_TRIGGER);
            // Marked active for the current activity immediately. An in-app still active there is
            // dismissed first, so it is not left on screen out of reach.
            pauseInApp(activity.getClass().getSimpleName());
            activeInApps.put(activity.getClass().getSimpleName(), inapp);
            addInApp(ActivityConstants.EVENT_TRIGGER, inapp);
            Insider.Instance.tagEvent(ActivityConstants.EVENT_TRIGGER);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * A null array, or an element that is not an object, stops the loop at that point, and earlier
     * elements stay loaded. Each loadInApp call takes the lock separately.
     */
    public void loadInApps(JSONArray inApps) {
        try {
            int length = inApps.length();
            for (int i = 0; i < length; i++) {
                loadInApp(inApps.getJSONObject(i));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * A missing "content" object throws before parseInApp runs, so that in-app is not added.
     * Connected in-apps are always registered before their parent.
     */
    public synchronized void loadInApp(JSONObject inapp) {
        try {
            parseConnectedInApps(inapp.getJSONObject("content"));
            parseInApp(inapp);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Returns the stored list itself, so anything the caller changes in it changes the manager's
     * state. An unknown trigger gives a new empty list.
     */
    public ArrayList<InAppController> getInAppsForTrigger(String trigger) {
        ArrayList<InAppController> inAppsForTrigger = new ArrayList<>();
        try {
            if (inAppsByTrigger.containsKey(trigger)) {
                inAppsForTrigger = inAppsByTrigger.get(trigger);
                return inAppsForTrigger;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return inAppsForTrigger;
    }

    /**
     * Shows an in-app only when the orientation check passes and the screen has one not yet shown.
     * If the chosen controller is attached to an activity, the in-app recorded for that activity's
     * class is dismissed first. The controller is then shown here and recorded for this activity.
     */
    public void showInApp(String screen, Activity activity) {
        try {
            if (isOrientationValid(activity) && inAppsByTrigger.size() > 0 && inAppsByTrigger.get(screen) != null) {
                InAppController controller = findInAppForTrigger(screen);
                if (controller != null) {
                    Activity inAppActivity = controller.getActivity();
                    if (inAppActivity != null) {
                        pauseInApp(inAppActivity.getClass().getSimpleName());
                    }
                    controller.show(activity, true);
                    activeInApps.put(activity.getClass().getSimpleName(), controller);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Returns whether a new in-app may be shown on this activity, and restores one already
     * recorded for it. In portrait with the recorded in-app still showing, it is destroyed if it
     * belongs to a different activity instance, shown here again, and the result is false. In
     * landscape a showing in-app also gives false. A recorded in-app that is not showing is
     * forgotten. Otherwise the result is true unless the orientation is landscape; an exception
     * before the orientation is read leaves portrait, so the result is true.
     */
    public boolean isOrientationValid(Activity activity) {
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        try {
            orientation = activity.getResources().getConfiguration().orientation;
            InAppController controller = activeInApps.get(activity.getClass().getSimpleName());
            if (controller != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT && controller.isShowing()) {
                    Activity activeInAppActivity = controller.getActivity();
                    if (activeInAppActivity != null && !activity.equals(activeInAppActivity)) {
                        controller.destroy();
                    }
                    controller.show(activity, false);
                    return false;
                } else if (controller.isShowing()) {
                    return false;
                }
                activeInApps.remove(activity.getClass().getSimpleName());
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public void onScreenChanged(String className) {
        try {
            ArrayList<InAppController> relatedProperties = getInAppsForTrigger(ActivityConstants.PROPERTY_TRIGGER);
            if (relatedProperties.size() > 0) {
                // Only the first in-app under PROPERTY_TRIGGER receives the new class name.
                relatedProperties.get(0).updateProperties(className);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Dismisses and forgets the in-app recorded for the class name, and does nothing when none is
     * recorded.
     */
    public void pauseInApp(String className) {
        try {
            if (hasActiveInApp(className)) {
                activeInApps.get(className).dismiss();
                activeInApps.remove(className);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Works like pauseInApp but hides the in-app with an animation instead of dismissing it.
     */
    public void destroyInApp(String className) {
        try {
            if (hasActiveInApp(className)) {
                activeInApps.get(className).hideWithAnimation();
                activeInApps.remove(className);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Returns the first in-app in sorted order whose isEventShown is false, or null when all have
     * been shown or the trigger is unknown. It has no try block, so errors reach the caller.
     */
    public InAppController findInAppForTrigger(String trigger) {
        if (inAppsByTrigger.size() > 0 && inAppsByTrigger.get(trigger) != null) {
            Iterator<InAppController> iterator = inAppsByTrigger.get(trigger).iterator();
            while (iterator.hasNext()) {
                InAppController inapp = iterator.next();
                if (!inapp.isEventShown()) {
                    return inapp;
                }
            }
        }
        return null;
    }

    /**
     * Sorts in ascending order. When both in-apps have a position other than -1 and the positions
     * differ, the smaller position comes first; otherwise the smaller priority comes first. For
     * example, positions 2 and 5 put 2 first whatever the priorities, while positions 3 and -1
     * fall back to priority. An exception gives 0, so the pair counts as equal.
     */
    private class PriorityComparator implements Comparator<InAppController> {
        public int comparePriority(InAppController lhs, InAppController rhs) {
            try {
                if (lhs.getPosition() != -1 && rhs.getPosition() != -1 && lhs.getPosition() != rhs.getPosition()) {
                    if (lhs.getPosition() > rhs.getPosition()) {
                        return 1;
                    } else if (lhs.getPosition() < rhs.getPosition()) {
                        return -1;
                    }
                } else {
                    if (lhs.getPriority() > rhs.getPriority()) {
                        return 1;
                    } else if (lhs.getPriority() < rhs.getPriority()) {
                        return -1;
                    }
                }
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
            return 0;
        }

        @Override
        public int compare(InAppController o1, InAppController o2) {
            return comparePriority(o1, o2);
        }
    }
}
