/*
 * Collects fixed labels and numeric codes as enums nested in holder classes, so callers reach them
 * as, for example, Constants.CampaignTypes.CampaignType. Each enum keeps its values in final
 * fields set by its constructor and exposes them through toString, getCode or getNetworkName, and
 * nothing here holds mutable state.
 */
package velverix.constants;

public class Constants {

	// Push Notification Mode
	public enum PushMode
	{
		None, All, GCM, FCM;
	}

	public static final class PlaceTypes {
		
		public static enum PlaceType
		{
			/**
			 * toString returns the label rather than the constant name, so TRANSPORT prints as
			 * "transit" and HOME prints as "home".
			 */
			HOME("home"), OFFICE("office"), TRANSPORT("transit"), OTHER("other");

			private final String m_label;

			private PlaceType(String pLabel) {
				this.m_label = pLabel;
			}

			@Override
			public String toString() {
				return m_label;
			}
			
		}

	}

	public static final class UserAttributes {
		
		public static enum UserAttribute
		{
			/**
			 * Each constant's toString yields the lowercase label given here, so STEPCOUNT gives
			 * "stepcount".
			 */
			GENDER("gender"), HEIGHT("height"), WEIGHT("weight"), INTEREST("interest"), ACTIVITY("activity"), LOCATION("location"), TIME("time"), STEPCOUNT("stepcount"), EVENTS("events"), 
			VARIABLES("variables");
			
			private final String m_label;
			
			UserAttribute(String pLabel)
			{
				m_label = pLabel;
			}
			
			@Override
			public String toString()
			{
				return m_label;
			}
		}
		
	}
	
	public static final class CampaignTypes{
		
		public static enum CampaignType
		{
		/**
		 * Each campaign type carries three values: a key returned by toString, a numeric code, and
		 * an analytics name. CmpPushTypeBtn2, for instance, gives "PushBtn2", 2002 and
		 * "Campaign_PushBtn2", and the codes fall in bands of 100 to 400, the 1000s and the 2000s.
		 */
		CmpTypeReceived("received", 100, "Campaign_Received"), CmpTypeViewed("viewed", 200, "Campaign_Viewed"), CmpTypeClicked("clicked", 300, "Campaign_Clicked"), CmpTypeDeleted("deleted", 400, "Campaign_Deleted"),
		CmpTypeRating("rating", 1000, "Campaign_Rating"), CmpTypeSurvey("survey", 1001, "Campaign_Survey"),CmpPushTypeBtn1("PushBtn1", 2001, "Campaign_PushBtn1"),
		CmpPushTypeBtn2("PushBtn2", 2002, "Campaign_PushBtn2"),CmpPushTypeBtn3("PushBtn3", 2003, "Campaign_PushBtn3");

			private final String key;
			private final int code;
			private final String analytics_name;

			CampaignType(String pLabel, int pcode, String anlytics_name) {
				key = pLabel;
				code = pcode;
				analytics_name= anlytics_name;
			}
			@Override
			public String toString() {
				return key;
			}
			public int getCode(){
				return code;
			}
			
			public String getAnalyticsName(){
				return analytics_name;
			}

		}
		
	}
	
	public static final class NetworkTypes{
		
	public static enum NetworkType{NO_NETWORK(0),WIFI_NETWORK(1),TWOG_NETWORK(2),THREEG_NETWORK1(3),FOURG_NETWORK1(4);
		
		private final int code;
		
		NetworkType(int code){
		
			this.code=code;
		
			}
	  public String getNetworkName(){
	      
         // Maps the stored code to a display name. Every constant has a code from 0 to 4 with its
         // own case, so "Unknown" is never returned for the constants declared here.
         switch (code) {
		case 0:
			
			return "No Network";
			
		case 1:
			
			return "WIFI";

		case 2:
			
			return "2G";
		case 3:
			
			return "3G";
		case 4:
			
			return "4G";

		default:
			return "Unknown";
		}
    	
     } 
	}
	}
	
	public static final class ApiTypes{
		
		public static enum ApiType{NO_APIType(0),CMP_REPORTAPI(1),FRST_INITIALIZE_API(2);
			
			private final int code;
			ApiType(int code){
			
				this.code=code;
			}
		  public int getCode(){
		      
         return code;
			 
	     } 
		}
		}
	
	
   public static final class UrlTypes{
	   
	   public static enum UrlType{NO_UrlType(0),GET_UrlType(1),POST_UrlType(2);
		   
		   private final int code;
		   UrlType(int code){
		   
		   this.code=code;
		   }
		 public int getCode(){
		      
         return code;
			 
	     } 	   
	   }
}
}
