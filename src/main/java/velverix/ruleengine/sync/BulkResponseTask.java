package velverix.ruleengine.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;

import velverix.constants.Constants.ApiTypes.ApiType;
import velverix.constants.Constants.CampaignTypes.CampaignType;
import velverix.constants.Constants.UrlTypes.UrlType;
import velverix.context.storage.CurrentAppData;
import velverix.context.storage.UserDataManager;
import velverix.context.utils.DeviceUtils;
import velverix.http.HttpRequestHandler;

/**
 * Posts a campaign answer (a rating or survey responses) to the server; when
 * the server does not take it, the call is cached for the sync to send.
 */
public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

    public static final String REPORT_URL = "https://a.pulse-analytics.example/i/V1/campaignresponse";

    private Context context;
    private ArrayList<String> campaignIds;
    private CampaignType type;
    private String response;

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, String value) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.type = type;
        this.response = value;
    }

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, JSONArray answers) {
        this(context, campaignIds, type, answers.toString());
    }

    @Override
    protected Void doInBackground(Void... params) {
        String body = "campids=" + DeviceUtils.urlEncode(new JSONArray(campaignIds).toString())
                + "&type=" + type.getCode()
                + "&response=" + DeviceUtils.urlEncode(response);
        try {
            HttpRequestHandler http = new HttpRequestHandler(context);
            http.post(REPORT_URL, body, null);
            if (http.getResponseCode() == 200) {
                return null;
            }
        } catch (Exception e) {
        }
        CurrentAppData call = new CurrentAppData();
        call.setName(UserDataManager.TableName.ECachedApiCallsTbl.toString());
        call.setTimestampEpoch(System.currentTimeMillis() / 1000);
        call.setLastUsed(ApiType.CMP_REPORTAPI.getCode());
        call.setExtra(UrlType.POST_UrlType.getCode() + "");
        call.setPackageName(body);
        UserDataManager.getInstance(context).insertRecord(call);
        return null;
    }
}
