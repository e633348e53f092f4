/*
 * Syncs campaign rules and stores the campaign definitions a caller passes in as JSON. A static
 * running flag lets only one sync run: a task constructed while another is running is marked
 * pending and does nothing. An active task reads the RuleId, RuleAction and Forced extras and asks
 * DataSyncReceiver for one combined request, unless the action is "deleted". processCampaigns
 * merges an array into the per-type campaign tables: it removes deleted ids, skips stored ones,
 * evaluates each rule against the current context and records the latest start time.
 * processAtRiskCampaigns and processFunnelCampaigns instead clear their table and refill it from
 * the array.
 */
package velverix.ruleengine.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventSender;
import velverix.analytics.handler.PackageChangeReceiver;
import velverix.constants.Constants;
import velverix.context.storage.CampaignRule;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.ui.UIEeventsHandler;
import velverix.context.utils.PreferenceStore;

public class RuleSyncTask extends AsyncTask<Void, Void, Void> {

    Context context = null;
    Intent intent = null;
    /**
     * Static and shared by every instance; set when a sync starts and cleared when
     * handleRuleIntent finishes.
     */
    private static boolean running = false;
    /**
     * Captured at construction; a task built while a sync is running never syncs, even if that
     * sync has ended by the time it executes.
     */
    private boolean pending = false;

    public RuleSyncTask(Intent _intent, Context _context) {
        context = _context;
        intent = _intent;
        if (running) {
            pending = true;
        }

    }

    /**
     * Syncs only when no sync is running now and none was running when this task was built; either
     * way the result is null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (!running && !pending) {
                running = true;
                handleRuleIntent(intent);
                return null;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * With no intent, or with missing extras, all three values are empty strings. An unregistered
     * device clears the running flag and makes no request.
     */
    public void handleRuleIntent(Intent intent) {

        try {
            if (!Api.isDeviceRegistered(context)) {
                running = false;
                return;
            }
            String RULE_ID = "";
            if (intent != null) {
                String ruleId = intent.getStringExtra("RuleId");
                if (ruleId != null && !ruleId.isEmpty())
                    RULE_ID = ruleId;
            }
            String RULE_ACTION = "";
            if (intent != null) {
                String ruleAction = intent.getStringExtra("RuleAction");
                if (ruleAction != null && !ruleAction.isEmpty())
                    RULE_ACTION = ruleAction;
            }
            String FORCED = "";
            if (intent != null) {
                String forced = intent.getStringExtra("Forced");
                if (forced != null && !forced.isEmpty())
                    FORCED = forced;
            }
            // Compared ignoring case, so "Deleted" also suppresses the request; the running flag
            // is cleared either way.
            if (!RULE_ACTION.equalsIgnoreCase("deleted")) {


                DataSyncReceiver.doCombineGetRequest(context, RULE_ID, RULE_ACTION, FORCED);

            }
            running = false;
        } catch (Exception e) {

        }

    }

    /**
     * Each array element is handled in its own try, so a bad rule is skipped without stopping the
     * rest. If the string is not a JSON array, nothing is stored and no follow-up step runs.
     */
    public void processCampaigns(String jsonString) {
        try {
            JSONArray jsonRules = new JSONArray(jsonString);
            if (jsonRules != null) {
                UserDataManager udm = UserDataManager.getInstance(context);

                ContextData contextData = new ContextSdk(context).getCurrentContext();

                List<String> attachedCampaigns = new ArrayList<>();
                // Holds the largest "st" seen, with -1 meaning none. For example, st values 100,
                // 250 and 180 leave 250, which is saved after the loop.
                long lastCmpPullTime = -1;

                campaignLoop:
                for (int i = 0; i < jsonRules.length(); i++) {
                    try {
                        JSONObject currentRule = jsonRules.getJSONObject(i);
                        String cmpType = currentRule.getString("t");
                        String cmpId = currentRule.getString("_id");
                        boolean isNativeCmpFound = false;

                        try {
                            if (!cmpId.equalsIgnoreCase("xxxxx")) {
                                long st = currentRule.getLong("st");
                                if(st > lastCmpPullTime)
                                    lastCmpPullTime = st;
                            }
                        } catch (Exception ex) {

                        }
                        // A rule with id "xxxxx" is skipped when the feedback table already holds
                        // a record with that id.
                        if (cmpId.equalsIgnoreCase("xxxxx")) {
                            List<CurrentAppData> storedCampaigns = udm.queryTable(UserDataManager.TableName.EAppFeedbackCmpTbl, 0, "");
                            if (storedCampaigns != null && storedCampaigns.size() > 0) {
                                for (CurrentAppData data : storedCampaigns) {
                                    try {
                                        JSONObject jsonCurrentCmp = new JSONObject(data.getPackageName());
                                        if (jsonCurrentCmp != null) {
                                            String storedId = jsonCurrentCmp.getString("_id");
                                            if (storedId.equalsIgnoreCase("xxxxx")) {
                                                isNativeCmpFound = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }
                        if (isNativeCmpFound)
                            continue;

                        boolean isCmpAttachedNow = true;
                        boolean isCmpAttachedBefore = false;

                        // Stored records keep the rule JSON in their package-name field, so the
                        // ids are parsed back out of it. A rule without a boolean "d" throws here,
                        // which skips both the deletion and the duplicate check for that rule.
                        try {
                            List<CurrentAppData> storedCampaigns = udm.loadCampaigns();
                            boolean isDel = currentRule.getBoolean("d");
                            // A rule flagged "d" deletes every stored record with the same id,
                            // compared ignoring case, and is never inserted again.
                            if (isDel) {
                                if (storedCampaigns != null && storedCampaigns.size() > 0) {
                                    for (CurrentAppData data : storedCampaigns) {
                                        try {
                                            JSONObject jsonCurrentCmp = new JSONObject(data.getPackageName());
                                            if (jsonCurrentCmp != null) {
                                                String storedId = jsonCurrentCmp.getString("_id");
                                                if (storedId.equalsIgnoreCase(cmpId)) {
                                                    try {
                                                        udm.deleteRecord(data);
                                                    } catch (Exception ex) {

                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                                continue;

                            } else {
                                if (storedCampaigns != null && storedCampaigns.size() > 0) {

                                    // An id that is already stored skips the rest of the
                                    // processing, so the stored rule is not replaced by the new
                                    // one.
                                    for (CurrentAppData data : storedCampaigns) {
                                        try {
                                            JSONObject jsonCurrentCmp = new JSONObject(data.getPackageName());
                                            if (jsonCurrentCmp != null) {
                                                String storedId = jsonCurrentCmp.getString("_id");
                                                if (storedId.equalsIgnoreCase(cmpId)) {
                                                    isCmpAttachedNow = false;
                                                    isCmpAttachedBefore = true;
                                                    // a campaign that is already stored is skipped
                                                    continue campaignLoop;
                                                }
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                        // An evaluation of -1 drops the rule without storing it, and -2 stores it
                        // as not attached. Any other result, an invalid rule or an exception keeps
                        // the default of attached.
                        try {
                            CampaignRule rule = new CampaignRule(currentRule.toString());
                            if (rule != null && rule.isValid()) {
                                int result = rule.evaluate(contextData);
                                if (!isCmpAttachedBefore) {
                                    if (result == 0) {
                                        isCmpAttachedNow = true;
                                    } else if (result == -1)
                                        continue;
                                    else if (result == -2) {
                                        isCmpAttachedNow = false;
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }


                        CurrentAppData record = new CurrentAppData();

                        // Attached rules are flagged with firstInstall 1; those with an id other
                        // than "xxxxx" also send a "received" analytics event and count toward the
                        // voting event below.
                        if (isCmpAttachedNow) {
                            if (!cmpId.equalsIgnoreCase("xxxxx")) {
                                attachedCampaigns.add(cmpId);
                                EventSender.sendEventWithContext(Constants.CampaignTypes.CampaignType.CmpTypeReceived.getAnalyticsName(), cmpId, null, context);
                            }
                            record.setFirstInstall(1);
                        }
                        // The table is chosen by "t" ignoring case; for an unknown type no table
                        // name is set on the record.
                        if (cmpType.equalsIgnoreCase("FEEDBACK")) {
                            record.setName(UserDataManager.TableName.EAppFeedbackCmpTbl.toString());
                        } else if (cmpType.equalsIgnoreCase("PUSH")) {
                            record.setName(UserDataManager.TableName.EAppPushCmpTbl.toString());
                        } else if (cmpType.equalsIgnoreCase("IN-APP")) {
                            record.setName(UserDataManager.TableName.EAppInAppCmpTbl.toString());
                        } else if (cmpType.equalsIgnoreCase("RATING")) {
                            record.setName(UserDataManager.TableName.EAppRatingCmpTbl.toString());
                        } else if (cmpType.equalsIgnoreCase("SURVEY")) {
                            record.setName(UserDataManager.TableName.EAppSurveyCmpTbl.toString());
                        }


                        record.setPackageName(currentRule.toString());
                        udm.insertRecord(record);
                    } catch (Exception ex) {

                    }
                }
                // The pull time is written only when at least one rule other than "xxxxx" had a
                // readable "st".
                if(lastCmpPullTime != -1)
                {
                    PreferenceStore.putLong("lastCampaignPullTime", lastCmpPullTime, context);
                }
                // The voting event is sent only when this batch attached a campaign and no
                // campaign UI is currently visible.
                if (attachedCampaigns != null && attachedCampaigns.size() > 0) {
                    if (!UIEeventsHandler.isCmpgVisible) {
                        try {
                            Api.getInstance().sendVotingEvent("votingmgr_already_voted", "votingmgr_voting_type", Constants.UserAttributes.UserAttribute.TIME.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Only on API 19 and below does PackageChangeReceiver re-process the campaigns;
                // the time-tick receiver is set up after every batch that parses.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    PackageChangeReceiver.processCampaign(context);
                }
                TimeTickReceiver.setupTimeTickReceiver(context, true);

            }

        } catch (Exception ex) {

        }
    }

    /**
     * The table is cleared only after the string parses, so invalid JSON leaves the old entries in
     * place. Each rule then needs both "t" and "_id", or it is skipped, and every inserted rule
     * sends a "received" event.
     */
    public void processAtRiskCampaigns(String jsonString) {
        try {
            JSONArray jsonRules = new JSONArray(jsonString);
            if (jsonRules != null) {
                UserDataManager udm = UserDataManager.getInstance(context);
                try {
                    clearAtRiskCampaigns(udm);
                } catch (Exception ex) {

                }

                for (int i = 0; i < jsonRules.length(); i++) {
                    try {
                        JSONObject currentRule = jsonRules.getJSONObject(i);

                        CurrentAppData record = new CurrentAppData();

                        String cmpType = currentRule.getString("t");
                        String cmpId = currentRule.getString("_id");
                        record.setName(UserDataManager.TableName.EAppAtRiskCmpTbl.toString());


                        record.setPackageName(currentRule.toString());
                        udm.insertRecord(record);
                        EventSender.sendEventWithContext(Constants.CampaignTypes.CampaignType.CmpTypeReceived.getAnalyticsName(), cmpId, null, context);
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Deletes every row in the at-risk table, one record at a time; an error stops the loop
     * partway through.
     */
    private void clearAtRiskCampaigns(UserDataManager udm) {
        try {
            List<CurrentAppData> storedCampaigns = udm.queryTable(UserDataManager.TableName.EAppAtRiskCmpTbl, 0, "");
            if (storedCampaigns != null && storedCampaigns.size() > 0) {
                for (CurrentAppData data : storedCampaigns) {
                    udm.deleteRecord(data);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Works like processAtRiskCampaigns, but only "_id" is required and the rows go to the funnel
     * table.
     */
    public void processFunnelCampaigns(String jsonString) {
        try {
            JSONArray jsonRules = new JSONArray(jsonString);
            if (jsonRules != null) {
                UserDataManager udm = UserDataManager.getInstance(context);
                try {
                    clearFunnelCampaigns(udm);
                } catch (Exception ex) {

                }

                for (int i = 0; i < jsonRules.length(); i++) {
                    try {
                        JSONObject currentRule = jsonRules.getJSONObject(i);

                        CurrentAppData record = new CurrentAppData();

                        String cmpId = currentRule.getString("_id");
                        record.setName(UserDataManager.TableName.EAppFunnelCmpTbl.toString());


                        record.setPackageName(currentRule.toString());
                        udm.insertRecord(record);
                        EventSender.sendEventWithContext(Constants.CampaignTypes.CampaignType.CmpTypeReceived.getAnalyticsName(), cmpId, null, context);
                    } catch (Exception ex) {
                    }
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Deletes every row in the funnel table, one record at a time; an error stops the loop partway
     * through.
     */
    private void clearFunnelCampaigns(UserDataManager udm) {
        try {
            List<CurrentAppData> storedCampaigns = udm.queryTable(UserDataManager.TableName.EAppFunnelCmpTbl, 0, "");
            if (storedCampaigns != null && storedCampaigns.size() > 0) {
                for (CurrentAppData data : storedCampaigns) {
                    udm.deleteRecord(data);
                }
            }
        } catch (Exception ex) {

        }
    }
}
