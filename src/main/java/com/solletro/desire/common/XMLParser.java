/*
 * Builds the XML requests the app sends and reads values out of XML replies, with a few helpers
 * backed by the default shared preferences for the theme, the language and the tutorial-account
 * check. A request starts in buildDocumentRequest. It creates the root element with protocol, OS,
 * app version and request name, then adds device and sim children filled from Build fields, Locale
 * and stored preferences. buildRequest can then append a data element of name/value attributes and
 * serializes the tree to an indented UTF-8 string. Replies go the other way: getDomElement parses
 * a string into a Document, and getValue with getElementValue reads the first text of a named tag,
 * or an empty string. The long list of string constants holds request names, tag names and
 * preference keys, and only a few of them are read by the methods here.
 */
package com.solletro.desire.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solletro.desire.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Only the parsing helpers getDomElement, getValue and getElementValue need an instance. Request
 * building and the preference helpers are static, so they can be called without creating a parser.
 */
public class XMLParser {

	public static final String RESPONSE = "response";
	public static final String NOTIFICATION_TITLE = "notification_title";
	public static final String NOTIFICATION_TEXT = "notification_text";
	public static final String NOTIFICATION_TYPE = "notification_type";
	public static final String NOTIFICATION_TICKER = "notification_ticker";
	
	public static final String RESPONSE_OK = "ok";
	public static final String RESPONSE_NOK = "nok";

	/**
	 * buildRequest writes whatever request string it receives, unchanged, into the root element's
	 * request attribute. These constants hold such request names, so a value must match the
	 * server's spelling exactly, case included.
	 */
	public static final String REQUEST_FORGOTPASSWORD = "forgotPassword";
	public static final String REQUEST_REGISTER = "register";
	public static final String REQUEST_LOGIN = "login";
	public static final String REQUEST_PROFILE = "profile";
	public static final String REQUEST_START = "start";
	public static final String REQUEST_TROPHIES = "getAllTrophies";
	public static final String REQUEST_NEXT_CATEGORY = "getNextCategory";
	public static final String REQUEST_ALL_CATEGORIES = "getAllCategories";
	public static final String REQUEST_TRANSLATE_DARE = "translateDare";
	public static final String REQUEST_UNBLOCK_CATEGORY = "unblockCategory";
	public static final String REQUEST_RANKING = "getRanking";
	public static final String REQUEST_LEADERBOARD = "getLeaderBoard_WorldWide";
	public static final String REQUEST_MY_LEADERBOARDS = "getMyLeaderBoards";
	public static final String REQUEST_GET_INVITES = "getInvites";
	public static final String REQUEST_GET_WWC =  "getWWC";
	public static final String REQUEST_COINS_X_TIME = "coinsXTime";
	public static final String REQUEST_COINS_X_DAY = "coinsXDay";
	public static final String REQUEST_FLAG_DARE = "flagDare";
	
	public static final String REQUEST_TODOLIST = "getTodoList";
	public static final String REQUEST_SEND_COMMUNITY_DARE = "sendCommunityDare";
	public static final String REQUEST_DARES_FROM_CATEGORY = "getDaresFromCategory";
	
	public static final String REQUEST_ALL_QUIZ = "getAllQuiz";
	public static final String REQUEST_ALL_QUESTIONS = "getAllQuestions";
	public static final String REQUEST_ALL_MESSAGES = "getAllMessages";
	
	public static final String REQUEST_ACCEPT_DARE = "acceptDare";
	public static final String REQUEST_COMPLETE_DARE = "completeDare";
	public static final String REQUEST_SEND_REVIEW = "sendReview";
	public static final String REQUEST_COINS_X_CATEGORY = "coinsXCategory";
	public static final String REQUEST_COINS_X_DARE = "coinsXDare";
	public static final String REQUEST_SEND_DARE = "sendDare";
	public static final String REQUEST_GIFS = "getGIFs";
	public static final String REQUEST_STICKERS = "getStickers";
	public static final String REQUEST_CHATGALLERY = "getChatGallery";
	public static final String REQUEST_REMOVE_IMAGE = "removeChatGalleryImg";
	public static final String REQUEST_GET_DARE = "getDare";
	public static final String REQUEST_CANCEL_DARE = "cancelDare";
	public static final String REQUEST_DELETE_DARE = "deleteDare";
	public static final String REQUEST_DENY_DARE = "notAcceptDare";
	public static final String REQUEST_GET_STATS = "getStats";
	public static final String REQUEST_REVIEWS_FROM_DARE = "getReviewsFromDare";
	public static final String REQUEST_SEND_DARE_RATING = "sendDareRating";
	public static final String REQUEST_GET_NOTIFICATIONS = "getNotifications";
	public static final String REQUEST_ADD_FAVORITE = "addFavorite";
	public static final String REQUEST_REMOVE_FAVORITE = "removeFavorite";
	public static final String REQUEST_ADD_FOLLOW = "addFollow";
	public static final String REQUEST_REMOVE_FOLLOW = "removeFollow";
	public static final String REQUEST_SEND_MESSAGE = "sendMessage";
	
	public static final String REQUEST_LOCAL_EVENTS = "getLocalEvents";
	public static final String REQUEST_THERAPISTS_EVENTS = "getTherapistsEvents";
	public static final String REQUEST_COMPLETED_DARES = "getCompletedDares";
	public static final String REQUEST_LEADERBOARDS_FROM_USER = "getLeaderboardsFromUser";
	public static final String REQUEST_PROMOTION_CLICK = "promotionClick";
	public static final String REQUEST_LEAVE_LEADERBOARD = "leaveLeaderboard";
	public static final String REQUEST_SUBSCRIPTION_STATUS = "subscriptionStatus";
	public static final String REQUEST_SUBSCRIPTION2_STATUS = "subscription2Status";
	public static final String REQUEST_COACH_SUBSCRIPTION_STATUS = "coachsubscriptionStatus";
	public static final String REQUEST_REWARD_VIDEO_AD = "rewardVideoAd";
	public static final String REQUEST_SHOP_ITEMS = "getShopItems";
	public static final String REQUEST_BUY_ITEM = "buyItem";
	public static final String REQUEST_PURCHASE_COINS = "purchaseCoins";
	public static final String REQUEST_GET_ANNIVERSARIES = "getAnniversaries";
	public static final String REQUEST_GET_EMAIL_STATUS = "isEmailValidated";
	public static final String REQUEST_VALIDATEEMAIL = "validateEmail";
	public static final String REQUEST_DELETE_ACCOUNT = "deleteAccount";
	public static final String REQUEST_TRANSFER_COINS = "transferCoins";
	
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_ISMINE = "toMe";
	public static final String KEY_TEXT = "text"; 
	public static final String KEY_DATETIME_NOTIFICATION = "dateTime"; 
	
	public static final String KEY_CONTESTTEXT = "contestText";
	public static final String KEY_COINS = "coins";
	public static final String KEY_CONTESTURL = "contestUrl";
	public static final String KEY_TIME = "time";
	public static final String KEY_DONE = "done";
	public static final String KEY_REMAINING_SECONDS = "remainingSeconds";
	public static final String KEY_SHOWINFORMATION = "information";

	public static final String KEY_POINTS = "points";
	public static final String KEY_MYRANKING = "myRanking";
	public static final String KEY_MYCOUNTRYRANKING = "myCountryRanking";
	
	public static final String KEY_CALLTOBUY = "callToBuy";
	public static final String KEY_URLTICKET = "urlTicket";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_REGION = "region";
	public static final String KEY_CITIES = "cities";
	public static final String KEY_DATE = "date";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_PRICE = "price";
	public static final String KEY_PROMOTED = "promoted";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URLLINK = "urlLink";
	
	public static final String KEY_MAP = "map";
	public static final String KEY_ID = "ID";
	public static final String KEY_ORDERBY = "orderBy";
	public static final String KEY_SHOWALL = "showall";
	public static final String KEY_WOMEN = "women";
	public static final String KEY_MEN = "men";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_MINLEVEL = "minLevel";
	public static final String KEY_SKIP_ROWS = "skip";
	public static final String KEY_ISCOMPLETED = "isCompleted";
	
	
	public static final String KEY_CANMAKEVIDEOCONFERENCE = "canMakeVideoConference";
	public static final String KEY_VIDEOCONFERENCEROOM = "videoConferenceRoom";
	public static final String KEY_VIDEOCONFERENCESERVER = "videoConferenceServer";
	public static final String KEY_PROMOCODE = "promoCode";
	public static final String KEY_SHOWAUDIOCHAT = "showAudioChat";
	
	public static final String KEY_MASTERTITLE = "masterTitle";
	public static final String KEY_MASTERTEXT = "masterText";
	public static final String KEY_FOR_COMMUNITY = "forCommunity";
	
	public static final String KEY_PARTNERAVATAR = "partnerAvatar";
	public static final String KEY_PARTNERDARE = "partnerDare";
	public static final String KEY_PARTNERGENDER = "partnerGender";
	public static final String KEY_PARTNERMALE = "partnerIsMale";
	public static final String KEY_PARTNERNAME = "partnerName";
	public static final String KEY_PARTNERPOINTS = "partnerPoints";
	public static final String KEY_PARTNERPROTOCOL = "partnerProtocol";
	public static final String KEY_PARTNEREMAIL = "partnerMail";
	public static final String KEY_PARTNERINSTALLEDAPP = "partnerInstalledApp";
	public static final String KEY_PARTNER_IMG = "partnerProfileImg";
	

	public static final String KEY_TYPE = "type";
	
	public static final String KEY_AVERAGE = "average";

	public static final String KEY_AVAILABLE_BADGES= "availableBadges";
	public static final String KEY_MINPOINTS = "minPoints";
	public static final String KEY_NAME = "name";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_ITEM = "item";
	public static final String KEY_SIZE = "size";

	public static final String KEY_STATUS = "status";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_SHOWQUIZ = "showDesireQuiz";
	public static final String KEY_ISLOCKED = "isLocked";
	public static final String KEY_ISLOCKEDPARTNER = "isLockedPartner";
	public static final String KEY_ISPLATINUM = "isPlatinum";
	public static final String KEY_ISPLATINUM_PARTNER = "isPlatinumPartner";
	public static final String KEY_EMAILVALIDATED = "emailValidated";
	public static final String KEY_DAYS_OLD = "daysOld";
	
	public static final String KEY_HOURS_OLD = "hoursOld";
	public static final String KEY_MINUTES_OLD = "minutesOld";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_MYPOINTS = "myPoints";
	public static final String KEY_MY_POINTS_JUST_EARNED = "myPointsJustEarned";
	public static final String KEY_MY_POINTS_JUST_EARNED_FACEBOOK = "pointsJustEarnedFacebook";
	public static final String KEY_NUM_BADGES = "numBadges";
	public static final String KEY_NUM_BADGES_PARTNER = "numBadgesPartner";
	public static final String KEY_MYLEVEL = "myLevel";
	public static final String KEY_PROMOTED_URL = "promotedUrl";
	public static final String KEY_PROMOTED_TEL = "promotedTel";
	public static final String KEY_PROMOTED_Address = "promotedAddress";
	public static final String KEY_PROMOTED_Date = "promotedDate";
	public static final String KEY_PROMOTED_Price = "promotedPrice";
	public static final String KEY_IMAGE_URL = "imageUrl";
	public static final String KEY_DAY_MONTH = "calendarDay";
	
	public static final String KEY_NUM_DARES = "numDares";
	public static final String KEY_NUM_NEWS = "numNewDares";
	public static final String KEY_NUM_QUICKIES = "numQuickies";
	public static final String KEY_NEWCOMMUNITYDARES = "newCommunityDares";
	public static final String KEY_QUOTE = "quote";
	public static final String KEY_NEEDSLOCATION = "needsLocation";
	public static final String KEY_ISPOLL = "isPoll";
	public static final String KEY_RATING_COMMUNITY = "ratingCommunity";
	public static final String KEY_RATING_YOU = "ratingYou";
	public static final String KEY_RATING_PARTNER = "ratingPartner";
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_CONTRIBUTOR_ID = "contributorID";
	public static final String KEY_CONTRIBUTOR_NAME = "contributorName";
	public static final String KEY_DA_INFO = "desireAuthorsInfo";
	public static final String KEY_P = "p";
	public static final String KEY_XMPP_P = "xmppPassword";
	public static final String KEY_XMPP_UNREADMESSAGES = "xmppUnreadMessages";
	public static final String KEY_USED_TIMES = "usedTimes";
	public static final String KEY_FAV_TIMES = "favTimes";
	public static final String KEY_VIEW_TIMES = "viewTimes";
	public static final String KEY_AVERAGE_RATING = "averageRating";
	public static final String KEY_USED_RATING = "usedRating";
	public static final String KEY_RATING = "rating";
	public static final String KEY_DARE_PERIOD_VALUE = "periodValue";
	public static final String KEY_DARE_PERIOD_TEXT = "periodText";

	public static final String KEY_TAG = "tag";
	public static final String KEY_TROPHY = "trophy";
	public static final String KEY_LEADERBOARD = "leaderboard";
	public static final String KEY_MYGENDER = "gender";
	public static final String KEY_COUPLE = "couple";
	public static final String KEY_RANK = "rank";
	public static final String KEY_USERNAME = "userName";
	public static final String KEY_NEW = "new";
	public static final String KEY_DARE_REVIEW = "dareReview";
	public static final String KEY_RATING1 = "rating1";
	public static final String KEY_RATING2 = "rating2";
	public static final String KEY_RATING3 = "rating3";
	public static final String KEY_RATING4 = "rating4";
	public static final String KEY_NUM_RATINGS = "numRatings";
	public static final String KEY_YOUR_REVIEW = "yourReview";

	public static final String KEY_ISNEW = "isNew";
	public static final String KEY_ISMISSION = "isMission";
	public static final String KEY_TROPHYID = "trophyID";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_FOLLOWSTATUS = "followStatus";
	public static final String KEY_FAVORITESTATUS = "favoriteStatus";
	public static final String KEY_CANCOMPLETE = "canComplete";
	public static final String KEY_DARE_TABLE_ID = "dareTableID";
	public static final String KEY_HEADER_IMG = "headerImg";
	public static final String KEY_SHOWADS = "showDesireAds";
	public static final String KEY_MESSAGE_TABLE_ID = "messageTableID";
	public static final String KEY_CANANSWER = "canAnswer";
	public static final String KEY_ISTHERAPIST = "isTherapist";
	
	public static final String KEY_MY_IMG = "profileImg";
	public static final String KEY_SKU = "sku";
	public static final String KEY_MYDARE = "myDare";
	public static final String KEY_EDIT_ID = "editDareID";
	
	public static final String KEY_LOCATION = "location";
	public static final String KEY_USERPOINTS = "userPoints";
	public static final String KEY_DARE = "dare";
	public static final String KEY_DARE_TEASER_TEXT = "teaser_text";
	public static final String KEY_DARE_TEASER_URL = "teaser_url";
	
	public static final String KEY_FILTERCOUNTRY = "filterCountry";
	public static final String KEY_FILTERGENDER = "filterGender";
	public static final String REQUEST_ALL_LW = "getAllLuckyWheel";

	public static final String KEY_TOBETRANSLATEDIMG = "toBeTransalatedImg";
	
	
	/**
	 * Category codes are kept as strings rather than ints, so any comparison against them has to
	 * use equals, not ==.
	 */
	public static final String CATEGORY_DAILYDARE = "1000";
	public static final String CATEGORY_FAVORITE = "1001";

	public static final String ORDERBYNEW = "0";
	public static final String ORDERBYFOLLOWERS = "1";
	public static final String ORDERBYDARES = "2";

	public static final String BOT_NEW_MESSAGE = "botNewMessage";
	public static final String CHAT_NEW_MESSAGE = "chatNewMessage";
	public static final String CHAT_LOGIN = "chatLogin";
	public static final String CHAT_LOGOUT = "chatLogout";
	public static final String ADD_ANNIVERSARY = "addAnniversary";
	public static final String REMOVE_ANNIVERSARY = "removeAnniversary";
	public static final String ADD_LEADERBOARD = "addLeaderboard";
	public static final String JOIN_LEADERBOARD = "joinLeaderboard";
	public static final String REMOVE_DARE = "removeDare";
	public static final String SET_MEMORY_IMG = "setMemoryImg";
	public static final String REMOVE_MEMORY_IMG = "removeMemoryImg";
	
	public static final String KEY_SHAREDDARES = "sharedDares";
	public static final String KEY_BANNER = "banner";
	public static final String KEY_LINK = "link";
	public static final String KEY_LINKIMG = "linkImg";
	
	public static final String KEY_REVIEW = "review";
	
	public static final String KEY_MALE = "isMale";
	
	public static final String KEY_ACTION_LABEL = "actionLabel";
	public static final String KEY_ACTION_URL = "actionUrl";
	public static final String KEY_ACTION_SCREEN = "actionScreen";
	public static final String KEY_DARE_IMAGE_URL = "dareImageUrl";

	public static final String KEY_STORE = "store";
	public static final String KEY_STORE_BANNER = "storeBanner";
	public static final String KEY_STORE_BANNER_LINK = "storeBannerLink";
	
	public static final String SET_NICKNAME = "setNickName";
	public static final String SET_AVATAR = "setAvatar";
	public static final String SET_PROMO_CODE = "promoCode";
	public static final String SET_TODOLIST = "setTodoList";
	public static final String SET_QUIZ = "setQuiz";
	public static final String SET_JOURNAL_ENTRY = "setJournalEntry";
	public static final String SET_ADDCOMMENT = "addComment";
	public static final String SET_PROFILE_IMG = "setProfileImg";
	
	public static final String KEY_PROMOCODEREDEEMED = "promoCodeRedeemed";
	
	public static final String LOGIN_VIDEOCONFERENCE = "logInVideoConference";
	public static final String LOGOUT_VIDEOCONFERENCE = "logOutVideoConference";
	
	public static final String KEY_WHEN = "when";
	
	public static final String URL_UPLOAD_CHAT_AUDIO = "https://img.uploads.example/audioUpload.aspx";
	public static final String URL_UPLOAD_CHAT_IMG = "https://img.uploads.example/chatUpload.aspx";
	public static final String URL_UPLOAD_IMG = "https://img.uploads.example/ReceiveUpload.aspx";
	public static final String URL_UPLOAD_PROFILE_IMG = "https://img.uploads.example/profileUpload.aspx";
	public static final String URL_UPLOAD_MEMORIES_IMG = "https://img.uploads.example/memoryUpload.aspx";
	
	
	public static final String CATEGORY_SEARCH_USER = "0";
	public static final String CATEGORY_FOLLOWS = "-1";
	public static final String CATEGORY_PROMOTION = "-2";
	public static final String CATEGORY_SEARCH_KEYWORD = "-3";
	
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_LEVEL = "level";

	public static final String KEY_WWC = "wwc";
	
	/**
	 * buildDocumentRequest uses this as the tag name of the root element, so every request built
	 * here has this as its outermost element.
	 */
	public static final String MAINELEMENT = "desire";
	
	public static final String KEY_EMAIL = "email";

	public static final String KEY_OWN = "own";
	
	public static final String KEY_SHOWHISTORICALBUTTON = "showHistoricalButton";
	public static final String KEY_NOTIFICATION = "notification";
	
	/**
	 * Sent as the protocolversion attribute on the root of every request built by
	 * buildDocumentRequest. Changing it changes what every request declares to the server.
	 */
	public static final String PROTOCOL_VERSION = "39";
	
	/**
	 * Keys into the default SharedPreferences. In this class only PREFERENCES_THEME (setUserTheme,
	 * isDarkTheme_OLD), PREFERENCES_LANGUAGE (getLanguageFromSettings), PREFERENCES_DEVICEID
	 * (buildDocumentRequest, isFakeRegister) and PREFERENCES_PSW_LOGIN (buildDocumentRequest) are
	 * read.
	 */
	public static final String PREFERENCES_KEEPLOGIN = "key_keeplogin";
	public static final String PREFERENCES_TUNE_ONLYGENDER= "key_only_gender";
	public static final String PREFERENCES_TUNE_ONLYCOUNTRY = "key_only_country";
	public static final String PREFERENCES_TUNE_ORDERBY = "key_order_by";
	public static final String PREFERENCES_GENDER = "key_gender_user";
	public static final String PREFERENCES_COUNTRY = "key_country_user";
	public static final String PREFERENCES_REGION = "key_region_user";
	public static final String PREFERENCES_CITY = "key_city_user";
	public static final String PREFERENCES_DEVICEID = "deviceid";
	/**
	 * Two password keys exist. buildDocumentRequest reads only PREFERENCES_PSW_LOGIN for the psw
	 * attribute, so a value stored under PREFERENCES_PSW is never sent by the code here.
	 */
	public static final String PREFERENCES_PSW = "key_password";
	public static final String PREFERENCES_PSW_LOGIN = "key_psw";
	public static final String PREFERENCES_NICKNAME= "key_nickname";
	public static final String PREFERENCES_NAME = "key_name";
	public static final String PREFERENCES_THEME = "key_theme";
	public static final String PREFERENCES_DONTSHOWCHATINFO = "key_dontshowchatinfo";
	public static final String PREFERENCES_MSG_PENDING = "key_msgpending";
	public static final String PREFERENCES_SKU_PURCHASED = "sku_purchased";
	public static final String PREFERENCES_DONTSHOWVIDEOCALLINFO= "key_dontshowvideocallinfo";
	public static final String PREFERENCES_TOKEN_PURCHASED = "token_purchased";
	public static final String PREFERENCES_GLIDE_TIMESTAMP = "key_glide_timestamp";
	public static final String PREFERENCES_LANGUAGE = "key_language";
	public static final String PREFERENCES_INTERSITIAL_TIME = "key_intersitial_time";
	public static final String PREFERENCES_ACCOUNT_EMAIL = "key_account_emails";
    public static final String PREFERENCES_GALLERY_OPTION = "key_gallery_option";
    
	public static final String GENDER_MALE = "0";
	public static final String GENDER_FEMALE = "1";

	public static String cc = "asdf";
	
	public static final String KEY_GROUP = "group";

	/**
	 * isFakeRegister compares the stored device ID preference against this value to detect the
	 * tutorial account.
	 */
	public static final String FAKE_EMAIL = "tutorial.account@mail.example";
	public static final int ID_CRYPT = 147;
	public static final String SEND_WHEEL = "sendLuckyWheel";
	public static final String KEY_EXTERNAL_INFO = "external_info";
	public static final String KEY_FOLLOWERS = "followers";
	public static final String KEY_FOLLOWING = "following";
	public static final String KEY_GUIDES_ADDRESS = "address";
	public static final String KEY_GUIDES_AUTHOR = "author";
	/**
	 * KEY_GUIDES_LAT and KEY_GUIDES_LON hold the same strings as KEY_LAT and KEY_LON, so either
	 * pair of names matches the same tags.
	 */
	public static final String KEY_GUIDES_LAT = "lat";
	public static final String KEY_GUIDES_LON = "lon";
	public static final String KEY_GUIDES_URL = "url";
	public static final String KEY_PENDING_NOTIFICATIONS = "notificationsPending";
	public static final String KEY_PREVIEW = "preview";
	public static final String KEY_STATS = "stats";
	public static final String KEY_STICKER = "sticker";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_TEXT_PARTNER = "textPartner";
	public static final String KEY_TEXT_YOU = "textYou";
	public static final String KEY_TODO = "todo";
	public static final String KEY_USER = "user";



	/**
	 * Holds one name/value entry for buildRequest, which writes the name as an attribute name and
	 * the value as its value on the data element. The name must therefore be a valid XML attribute
	 * name. The class is package-private, so only code in this package can build parameter lists.
	 */
	static class NameValuePair
	{
		String name;
		String value;

		public NameValuePair(String name, String value){
			this.name = name;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * Parses a reply string into a DOM Document and returns null instead of throwing when the
	 * factory cannot be configured, the text is not well-formed XML, or reading fails. Callers
	 * must null-check the result before walking it.
	 */
	public Document getDomElement(String xml){
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			// never load external entities referenced by the received XML
			db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// The string is handed over as a character stream. The parser reads the characters as
			// they are and does not re-decode them by any encoding named in the XML declaration.
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is); 

		} catch (ParserConfigurationException e) {
			// Each of the three catch blocks only logs the message and returns null, so malformed
			// input and configuration errors look the same to the caller.
			Log.d("desire", "Exception" + e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.d("desire", "Exception" +  e.getMessage());
			return null;
		} catch (IOException e) {
			Log.d("desire", "Exception" + e.getMessage());
			return null;
		}
		// return DOM 
		return doc;
	}

	/**
	 * Looks up elements with the given tag anywhere below item, at any depth and in document
	 * order, and returns the text of the first match. For example, with item =
	 * <a><b>1</b><c><b>2</b></c></a> and tag "b", the result is "1".
	 */
	public String getValue(Element item, String tag) { 
		NodeList n = item.getElementsByTagName(tag);       
		// NodeList.item(0) is null when nothing matches, and getElementValue turns that null into
		// "". A missing tag and an empty tag therefore both read as the empty string.
		return this.getElementValue(n.item(0));
	}

	/**
	 * Walks the direct children of elem and returns the value of the first text node. It returns
	 * "" when elem is null, has no children, or has no direct text child.
	 */
	public final String getElementValue( Node elem ) {
		Node child;
		if( elem != null){
			if (elem.hasChildNodes()){
				for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
					// Only TEXT_NODE counts. A value wrapped in a CDATA section is a
					// CDATA_SECTION_NODE and is skipped, and text inside nested child elements is
					// not collected. In <a>\n<b/>x</a>, the first text child is the newline, so
					// "\n" is returned rather than "x".
					if( child.getNodeType() == Node.TEXT_NODE  ){
						return child.getNodeValue();
					}
				}
			}
		}
		// Reached for a null node, an element with no children, or one whose children are all
		// non-text nodes.
		return "";
	} 

	/**
	 * Reads the theme number stored under PREFERENCES_THEME and applies the matching Theme0 to
	 * Theme5 style to the context. Context.setTheme generally has to run before views are inflated
	 * for the style to affect them. Any exception is swallowed and leaves the current theme in
	 * place.
	 */
	public static void setUserTheme(Context context)
	{
		try {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference defaults to "0", so a fresh install gets Theme0.
			String theme =  prefs.getString(PREFERENCES_THEME, "0");
			if (theme.equals("0")) {
					if (!context.getTheme().equals(R.style.Theme0))
					context.setTheme(R.style.Theme0);
			}
			else
			if (theme.equals("1")) {
					if (!context.getTheme().equals(R.style.Theme1))
					context.setTheme(R.style.Theme1);
			}
			else
			if (theme.equals("2")) {
					if (!context.getTheme().equals(R.style.Theme2))
					context.setTheme(R.style.Theme2);
			}
			else
			if (theme.equals("3")) {
					if (!context.getTheme().equals(R.style.Theme3))
					context.setTheme(R.style.Theme3);
			}
			else
			if (theme.equals("4")) {
					if (!context.getTheme().equals(R.style.Theme4))
					context.setTheme(R.style.Theme4);
			}
			else
			if (theme.equals("5")) {
					if (!context.getTheme().equals(R.style.Theme5))
					context.setTheme(R.style.Theme5);
			}
			else {
				// Any stored value other than "0" through "5", such as "6" or "", falls back to
				// Theme0.
				context.setTheme(R.style.Theme0);
			}

		} catch (Exception e) {

		}   
	}
	
	/**
	 * Returns true when the stored theme is "0", when the preference is missing (it defaults to
	 * "0"), or when reading preferences throws. Only an explicitly stored other value yields
	 * false.
	 */
	public static Boolean isDarkTheme_OLD(Context context){
       	 try {
	   			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	   			String theme = prefs.getString(XMLParser.PREFERENCES_THEME, "0");
	   			if (theme.equals("0") ){
	   				return true;
	   			}
       	 }
       	 catch (Exception e) {
       		 return true;
       	 }
       	
       	return false;
        }

	/**
	 * Same as the three-argument form with no parameters, so no data element is added.
	 */
	public static String buildRequest(Context context, String request)
	{
		return buildRequest( context,  request, null);
	}

	/**
	 * Builds the base request through buildDocumentRequest, optionally adds a data element holding
	 * p_params as attributes, and serializes the root element to a string. It returns null if
	 * serialization fails.
	 */
	public static String buildRequest(Context context, String request, List<NameValuePair> p_params)
	{
		try {
			Document doc = buildDocumentRequest(context, request);

			// A null list adds nothing. A non-null but empty list still appends an empty <data/>
			// element, so the two cases produce different XML.
			if (p_params != null) {
				Element root = doc.getDocumentElement();

				Element data = doc.createElement("data");
				for (NameValuePair pair: p_params) {
					// setAttribute replaces an attribute of the same name. With duplicate names,
					// the last pair wins: (id,5) followed by (id,7) gives data id="7".
					data.setAttribute(pair.getName(), pair.getValue());
				}

				root.appendChild(data);
			}

			// The output is indented and starts with an XML declaration naming version 1.0 and
			// UTF-8, so the result is multi-line text rather than a compact single line.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Properties outFormat = new Properties();
			outFormat.setProperty(OutputKeys.INDENT, "yes");
			outFormat.setProperty(OutputKeys.METHOD, "xml");
			outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			outFormat.setProperty(OutputKeys.VERSION, "1.0");
			outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperties( outFormat );


			// The source is the root element rather than the Document itself. The serialized text
			// covers the desire element and everything below it.
			DOMSource domSource = new DOMSource(doc.getDocumentElement());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(output);
			transformer.transform(domSource, result);
			// ByteArrayOutputStream.toString() decodes the UTF-8 bytes with the platform default
			// charset, which on Android is UTF-8.
			return output.toString();

		} catch (TransformerException e) {
			// Only TransformerException is caught here, and it turns into a null return that
			// callers must handle.
			return null;
		}

	}
    /**
     * True only when the device ID preference holds exactly FAKE_EMAIL. A missing preference reads
     * as "" and returns false.
     */
    public static Boolean isFakeRegister(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prevEmail = prefs.getString(PREFERENCES_DEVICEID, "");
        return prevEmail.equals(FAKE_EMAIL);
    }
    /**
     * Returns the language stored under PREFERENCES_LANGUAGE, or "" if it is unset or reading
     * fails. buildDocumentRequest treats "" as "use the system locale".
     */
    public static String getLanguageFromSettings(Context context){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(PREFERENCES_LANGUAGE, "");
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Computes the device's current offset from GMT in whole hours as a string. It adds the
     * daylight-saving amount when it is in effect now, and returns "0" if anything throws.
     */
    private static String getHoursGMTOffset() {
        try {
            GregorianCalendar date = new java.util.GregorianCalendar();
            TimeZone timezone = date.getTimeZone();
            int millisecondsDifferenceWithGMTTime = timezone.getRawOffset();

            // getRawOffset excludes daylight saving, so the DST amount is added only while it
            // applies. A zone at +1 with one hour of DST reports "2" in summer and "1" in winter.
            if (timezone.inDaylightTime(new java.util.Date()))
            {
                    millisecondsDifferenceWithGMTTime += timezone.getDSTSavings();
            }

            // Integer division truncates toward zero, so fractional offsets lose their minutes.
            // +5:30 is 19,800,000 ms, which becomes 330 minutes and then 5. -3:30 is -12,600,000
            // ms, which becomes -210 minutes and then -3.
            int minutesDifferenceWithGMTTime = millisecondsDifferenceWithGMTTime / 1000 / 60;

            int hoursDifferenceWithGMTTime = minutesDifferenceWithGMTTime / 60;

            return String.valueOf(hoursDifferenceWithGMTTime);
        }catch (Exception ignored){
            // Falling back to "0" means a failure is sent as a GMT offset and cannot be told apart
            // from a real GMT zone.
            return "0";
        }
    }

	/**
	 * Creates a new Document whose root element carries protocol, OS and app metadata plus the
	 * request name, with a device child and a sim child holding credentials, locale, GMT offset
	 * and device token. It returns null if no DocumentBuilder can be created. buildRequest then
	 * adds parameters and serializes the result.
	 */
	public static Document buildDocumentRequest(Context context, String request) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			// Stays "NA" when the package lookup throws NameNotFoundException, so the request is
			// still built without a version.
			String versionName = "NA";
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			String language = getLanguageFromSettings(context);
			// An empty setting, whether unset or unreadable, means the system locale's language
			// code is sent instead.
			if (language.isEmpty()){
				language = Locale.getDefault().getLanguage();
			}
			// Country always comes from the system locale. Unlike language, no stored preference
			// overrides it.
			String country = Locale.getDefault().getCountry();
			String osVersion = "";
			osVersion += android.os.Build.VERSION.RELEASE;

			Element root = doc.createElement(MAINELEMENT);
            root.setAttribute("protocolversion", PROTOCOL_VERSION);
			root.setAttribute("os", "Android");
			root.setAttribute("osVersion", osVersion);
			root.setAttribute("appversion", versionName);
			root.setAttribute("request", request);
			root.setAttribute("releasePackage", "desire");
			// The root must be attached to the Document before the device and sim children. A
			// Document accepts only one document element, so this call must not be repeated.
			doc.appendChild(root);


			Element device = doc.createElement("device");
			device.setAttribute("manufacturer", android.os.Build.MANUFACTURER);
			device.setAttribute("model", android.os.Build.MODEL);
			root.appendChild(device);

			Element sim = doc.createElement("sim");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Both default to "" when the user has not stored them, so the request is still built,
			// with empty deviceId and psw attributes.
			String deviceid = prefs.getString(PREFERENCES_DEVICEID, "");
			String password = prefs.getString(PREFERENCES_PSW_LOGIN, "");

			sim.setAttribute("deviceId", deviceid);
			sim.setAttribute("psw", password);
			sim.setAttribute("language", language);
			sim.setAttribute("country", country);
			// Whole hours only; see getHoursGMTOffset.
			sim.setAttribute("gmtOffset", getHoursGMTOffset());
			// The value from AppMethods.getRegistrationId is written as it stands into the
			// deviceToken attribute.
			sim.setAttribute("deviceToken", AppMethods.getRegistrationId(context));
			root.appendChild(sim);

			return doc;

		} catch (ParserConfigurationException pce) {
			// A null return here flows into buildRequest, which calls getDocumentElement on the
			// result.
			return null;
		}

	}

}
