/*
 * Wraps the kite-session endpoints of a remote JSON API and reports every outcome through
 * registered listeners instead of return values. Each public call builds form fields or a query
 * from a KiteSession or User, sends it through RestClient, and reads the "success" flag and the
 * "Data" payload. It then calls either a success callback or onFailure with an int code on every
 * listener. The expected order is checkin first, which stores the server-assigned session id on
 * the KiteSession, then uploadCheckinPhoto and checkoutAndSubmit, which send that id back. The
 * listener list is the only state shared across calls, and all work, callbacks included, runs on
 * the calling thread.
 */
package nl.welderia.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.welderia.domain.Board;
import nl.welderia.domain.Kite;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.domain.comparator.KiteSessionStartDateComparator;
import nl.welderia.net.RestClient;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.utils.DateUtils;
import nl.welderia.utils.ErrorCodes;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method returns void and blocks on network I/O, so a caller must register a listener before
 * calling; nothing is buffered for listeners added later.
 */
public class KiteSessionService {
    
    
    /**
     * Listeners are notified in insertion order, and duplicates are allowed, so a listener added
     * twice gets every callback twice. With no listeners, every result and error is dropped
     * silently.
     */
    List<KiteSessionServiceListener> listeners = new ArrayList<KiteSessionServiceListener>();
    
    /**
     * Add listener
     * @param l
     */
    public void addListener(KiteSessionServiceListener l){
        // Null is ignored rather than stored, so the callback loops never meet a null element.
        if(l!=null){
            this.listeners.add(l);
        }
    }
    
    /**
     * Remove listener
     * @param l
     */
    public void removeListener(KiteSessionServiceListener l){
        if(l!=null){
            // List.remove drops only the first equal entry, so a listener added twice stays
            // registered once.
            this.listeners.remove(l);
        }
    }
    
    /**
     * Checkin
     * 
     */
    public void checkin(KiteSession kiteSession) {
        // Posts the session to the checkin endpoint and, on success, writes the returned
        // KiteSessionId into kiteSession so later upload and submit calls can send it. A null
        // kiteSession throws inside the try and is reported as SERVER_ERROR by the last catch.
        Map<String, String> params = new HashMap<String, String>();
        try {
            // User, spot and activity id are mandatory; if any is null the method returns without
            // calling the server or any listener. Board and kite are optional and are left out of
            // the form when absent.
            if(kiteSession.getUser()!=null && kiteSession.getSpot()!=null && kiteSession.getActivityid()!=null){
                // After the guard above, the checks for user, spot and activity id are always
                // true; only the board and kite checks can skip a field.
                if(kiteSession.getUser()!=null)
                    params.put("userid", kiteSession.getUser().getUserId().toString()); 
                if(kiteSession.getBoard()!=null)
                    params.put("boardid", kiteSession.getBoard().getId().toString());
                if(kiteSession.getKite()!=null)
                    params.put("kiteid", kiteSession.getKite().getId().toString());
                if(kiteSession.getSpot()!=null)
                    params.put("itemid", kiteSession.getSpot().getItemId().toString());
                if(kiteSession.getActivityid()!=null)
                    params.put("activityid", kiteSession.getActivityid().toString());
                // Blocks until the server answers or a timeout fires; a null result is handled
                // below as a server error.
                JSONObject result = RestClient.formPost("http://kitelog.example/api/kitesession/checkin/", params);
                if(result!=null){
                    // Boolean.parseBoolean accepts only "true" in any case, so any other text,
                    // such as "1" or "yes", takes the failure branch. A missing "success" key
                    // throws JSONException.
                    boolean status = Boolean.parseBoolean(result.getString("success"));
                    if(status){
                        // Only the first element of Data is read; an empty array throws
                        // JSONException, which is reported as JSON_PARSE_ERROR even though the
                        // server accepted the checkin.
                        kiteSession.setKitesessionid(result.getJSONArray("Data").getJSONObject(0).getLong("KiteSessionId"));
                        for(KiteSessionServiceListener l:this.listeners){
                            // If a listener throws here, the generic catch below sends onFailure
                            // to every listener, including those already told of success.
                            l.onSuccessCheckIn(kiteSession);
                        }
                    }else{
                        for(KiteSessionServiceListener l:this.listeners){
                            // The server's own error number is passed through unchanged, so
                            // listeners receive server codes and ErrorCodes ordinals on the same
                            // int channel.
                            l.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
                        }
                    }
                }else{
                    for(KiteSessionServiceListener l:this.listeners){
                        // ErrorCodes values travel as ordinals, so reordering that enum changes
                        // the numbers listeners receive.
                        l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
                    }
                }
                
            }
        } catch (ConnectTimeoutException cte) {
            // ConnectTimeoutException and SocketTimeoutException both extend IOException, so their
            // catches must stay ahead of the IOException catch to get their own codes.
            cte.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
            }
        }catch(SocketTimeoutException ste){
            ste.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
            }
        } catch (IOException e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }catch(JSONException jsone){
            // JSONException is caught before Exception so that malformed payloads map to
            // JSON_PARSE_ERROR; anything else, including runtime exceptions from listeners or null
            // fields, ends as SERVER_ERROR.
            jsone.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
            }
        }catch (Exception e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }
    }
    
    /**
     * Checkout and Submit
     * 
     */
    public void checkoutAndSubmit(KiteSession kiteSession) {
        // Sends the full session, including the post-session details, to the submit endpoint; on
        // success the listeners receive the same kiteSession object, which this method does not
        // change.
        Map<String, String> params = new HashMap<String, String>();
        try {
            // Uses the same mandatory trio as checkin; if any of the three is null the method
            // returns silently.
            if(kiteSession.getUser()!=null && kiteSession.getSpot()!=null && kiteSession.getActivityid()!=null){
                // The id is unboxed, so a session never checked in (null id) throws
                // NullPointerException, which is reported as SERVER_ERROR. An id of 0 or below is
                // left out of the form.
                if(kiteSession.getKitesessionid()>0)
                    params.put("kitesessionid", kiteSession.getKitesessionid().toString());
                if(kiteSession.getUser()!=null)
                    params.put("userid", kiteSession.getUser().getUserId().toString());
                if(kiteSession.getBoard()!=null)
                    params.put("boardid", kiteSession.getBoard().getId().toString());
                if(kiteSession.getKite()!=null)
                    params.put("kiteid", kiteSession.getKite().getId().toString());
                if(kiteSession.getSpot()!=null)
                    params.put("itemid", kiteSession.getSpot().getItemId().toString());
                if(kiteSession.getActivityid()!=null)
                    params.put("activityid", kiteSession.getActivityid().toString());
                
                // Weather, wind range, rating and remark are each optional and sent only when set;
                // the remark goes as-is and the others as decimal strings.
                if(kiteSession.getWeatherid()!=null)
                    params.put("weatherid", kiteSession.getWeatherid().toString());
                if(kiteSession.getWindspeedmax()!=null)
                    params.put("windspeedmax", kiteSession.getWindspeedmax().toString());
                if(kiteSession.getWindspeedmin()!=null)
                    params.put("windspeedmin", kiteSession.getWindspeedmin().toString());
                if(kiteSession.getRatingid()!=null)
                    params.put("ratingid", kiteSession.getRatingid().toString());
                if(kiteSession.getRemark()!=null)
                    params.put("remark", kiteSession.getRemark());
                
                // Echoes every form field to standard output before the request.
                for(String key:params.keySet()){
                    System.out.println(key+" - "+params.get(key));
                }
                // The response is handled as in checkin, except that nothing from Data is read on
                // success.
                JSONObject result = RestClient.formPost("http://kitelog.example/api/kitesession/submit/", params);
                if(result!=null){
                    boolean status = Boolean.parseBoolean(result.getString("success"));
                    if(status){
                        for(KiteSessionServiceListener l:this.listeners){
                            l.onSuccessCheckOutAndSubmit(kiteSession);
                        }
                    }else{
                        for(KiteSessionServiceListener l:this.listeners){
                            l.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
                        }
                    }
                }else{
                    for(KiteSessionServiceListener l:this.listeners){
                        l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
                    }
                }
                
            }
        } catch (ConnectTimeoutException cte) {
            // There is no separate SocketTimeoutException catch here, so a read timeout falls to
            // the IOException branch and is reported as SERVER_ERROR, not SOCKET_TIMEOUT_ERROR.
            cte.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
            }
        } catch (IOException e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }catch(JSONException jsone){
            jsone.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
            }
        }catch (Exception e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }
    }
    
    
    
    
    /**
     * Upload checkin photo
     * @param kiteSession
     * @param picture
     */
    public void uploadCheckinPhoto(KiteSession kiteSession, InputStream picture){
        // Sends the photo as a multipart post tied to the session and user. Only kitesessionid,
        // userid and the fixed flag go in the form fields; the picture stream is passed to
        // RestClient separately.
        Map<String, String> params = new HashMap<String, String>();
        try {
            if(kiteSession.getUser()!=null && kiteSession.getSpot()!=null && kiteSession.getActivityid()!=null){
                // This method has no catch for Exception, so a null session id or a null
                // kiteSession throws NullPointerException straight to the caller and no listener
                // is told.
                if(kiteSession.getKitesessionid()>0)
                    params.put("kitesessionid", kiteSession.getKitesessionid().toString());
                if(kiteSession.getUser()!=null)
                    params.put("userid", kiteSession.getUser().getUserId().toString());
                
                // Sent on every upload as the literal string "true".
                params.put("isshowonlyinkitesession", "true");
                
                for(String key:params.keySet()){
                    System.out.println(key+" - "+params.get(key));
                }
                JSONObject result = RestClient.formMultipartPost("http://kitelog.example/api/kitesession/upload/", params, picture);
                if(result!=null){
                    boolean status = Boolean.parseBoolean(result.getString("success"));
                    // The stream is closed here only when the server reports success; on failure
                    // or on an exception this method leaves it open.
                    if(status){
                        //dispose
                        picture.close();
                        // Unlike checkin, Data is read as an object, not an array, and its
                        // thumb100 string becomes the session's checkin picture link.
                        kiteSession.setCheckinPictureLink(result.getJSONObject("Data").getString("thumb100"));
                        for(KiteSessionServiceListener l:this.listeners){
                            l.onSuccessPhotoUpload(kiteSession);
                        }
                    }else{
                        for(KiteSessionServiceListener l:this.listeners){
                            // Reports the fixed code 20 instead of a code from the response, so
                            // the server's own error detail is not passed on.
                            l.onFailure(20);
                        }
                    }
                }else{
                    for(KiteSessionServiceListener l:this.listeners){
                        l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
                    }
                }
                
            }
        } catch (ConnectTimeoutException cte) {
            // As in checkoutAndSubmit, read timeouts arrive through the IOException branch.
            cte.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
            }
        } catch (IOException e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }catch(JSONException jsone){
            jsone.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
            }
        }
    }
    
    
    
    
    /**
     * Get user kitesessions
     * @param user
     */
    public void getKiteSessions(final User user) {
       // The null check sits outside the try, so this NullPointerException reaches the caller
       // instead of becoming onFailure.
       if(user==null)
            throw new NullPointerException("User is NULL");
        JSONObject result;
        try {
            // The user id is appended to the query unencoded; a null id becomes the text "null" in
            // the URL.
            result = RestClient.getJSONObject("http://kitelog.example/api/user/sessions/?userid="+user.getUserId());
            if(result!=null){
                boolean status = Boolean.parseBoolean(result.getString("success"));
                if(status){
                    // A new list is built on each call; if Data is absent, listeners get an empty
                    // list, not a failure.
                    List<KiteSession> sessions = new ArrayList<KiteSession>();
                    if(result.has("Data")){
                        JSONArray data = result.getJSONArray("Data");
                        for(int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            // getJSONObject throws rather than returning null for a non-object
                            // element, so such an entry aborts the whole call with
                            // JSON_PARSE_ERROR.
                            if(obj!=null){
                               // KiteSessionId is required and read as a string. A missing key
                               // throws JSONException, and a non-numeric value throws
                               // NumberFormatException, which the outer catch reports as
                               // UNKNOWN_ERROR, discarding every session parsed so far.
                               KiteSession ks = new KiteSession();
                               //read as string
                               ks.setKitesessionid(Long.parseLong(obj.getString("KiteSessionId")));
                               if(obj.has("StartDate"))
                                   ks.setStartDate(DateUtils.fromString(obj.getString("StartDate")));
                               // Each numeric extra falls back to 0 when its text is not a whole
                               // number, so "12.5" or "" gives 0 instead of failing the list. An
                               // absent key leaves the field untouched.
                               if(obj.has("WindSpeedMin"))
                                    try{
                                        ks.setWindspeedmin(Long.parseLong(obj.getString("WindSpeedMin")));
                                    }catch(Exception e){
                                        ks.setWindspeedmin(0L);//TODO: cover exception
                                    }
                               if(obj.has("WindSpeedMax"))
                                   try{
                                       ks.setWindspeedmax(Long.parseLong(obj.getString("WindSpeedMax")));
                                   }catch(Exception e){
                                       ks.setWindspeedmax(0L);//TODO: cover exception
                                   }
                               if(obj.has("RatingId"))
                                   try{
                                       ks.setRatingid(Long.parseLong(obj.getString("RatingId")));
                                   }catch(Exception e){
                                       ks.setRatingid(0L);//TODO: cover exception
                                   }
                               if(obj.has("WeatherId"))
                                   try{
                                       ks.setWeatherid(Long.parseLong(obj.getString("WeatherId")));
                                   }catch(Exception e){
                                       ks.setWeatherid(0L);//TODO: cover exception
                                   }
                               // A spot id also requires SpotTitle; if the title key is missing,
                               // getString throws and the whole response is reported as
                               // JSON_PARSE_ERROR.
                               if(obj.has("SpotItemId")){
                                   Spot spot = new Spot();
                                   spot.setItemId(Long.parseLong(obj.getString("SpotItemId")));
                                   spot.setName(obj.getString("SpotTitle"));//Get spot title for display purpose
                                   ks.setSpot(spot);
                               }
                               // Kite and board ids are kept as strings, unlike the spot id, which
                               // is parsed to a long.
                               if(obj.has("KiteItemId")){
                                   Kite kite = new Kite();
                                   kite.setId(obj.getString("KiteItemId"));
                                   kite.setName(obj.getString("KiteTitle"));
                                   ks.setKite(kite);
                               }
                               if(obj.has("BoardItemId")){
                                   Board board = new Board();
                                   board.setId(obj.getString("BoardItemId"));
                                   board.setName(obj.getString("BoardTitle"));
                                   ks.setBoard(board);
                               }
                               sessions.add(ks);
                            }
                        }
                        
                        
                    }
                    // The list is sorted in place after all entries are built, using
                    // KiteSessionStartDateComparator. Sessions whose StartDate key was absent
                    // reach the comparator with no start date set.
                    Collections.sort(sessions,new KiteSessionStartDateComparator());
                    for(KiteSessionServiceListener l:this.listeners){
                        // Every listener receives the same list instance, so a change one listener
                        // makes to it is seen by the others.
                        l.onSuccessKiteSessions(sessions);
                    }
                }else{
                    for(KiteSessionServiceListener l:this.listeners){
                        // Unlike checkin, the error code is read as a string and parsed, so a
                        // non-numeric code throws NumberFormatException and ends as UNKNOWN_ERROR.
                        l.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
                    }
                }
            }else{
                for(KiteSessionServiceListener l:this.listeners){
                    l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
                }
            }
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
            }
        }catch(SocketTimeoutException ste){
            ste.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
            }
        } catch (IOException e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }catch(JSONException jsone){
            jsone.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
            }
        } catch (Exception e) {
            // Unlike the post methods, the generic catch here reports UNKNOWN_ERROR instead of
            // SERVER_ERROR.
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
            }
        }
    }
    
    
    /**
     * Get kitesessions now on the water
     * @param user
     */
    public void getKiteSessionsNowOnTheWater(final User user) {
        // Both null checks run before the try, so a missing user or location throws to the caller.
        if(user==null)
            throw new NullPointerException("User is NULL");
        if(user.getLocation()==null)
            throw new NullPointerException("User Location is NULL");
        JSONObject result;
        try {
            // Queries the same user sessions endpoint as getKiteSessions and parses each entry the
            // same way.
            result = RestClient.getJSONObject("http://kitelog.example/api/user/sessions/?userid="+user.getUserId());
            if(result!=null){
                boolean status = Boolean.parseBoolean(result.getString("success"));
                if(status){
                    List<KiteSession> sessions = new ArrayList<KiteSession>();
                    if(result.has("Data")){
                        JSONArray data = result.getJSONArray("Data");
                        for(int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            if(obj!=null){
                               KiteSession ks = new KiteSession();
                               //read as string
                               ks.setKitesessionid(Long.parseLong(obj.getString("KiteSessionId")));
                               if(obj.has("StartDate"))
                                   ks.setStartDate(DateUtils.fromString(obj.getString("StartDate")));
                               if(obj.has("WindSpeedMin"))
                                    try{
                                        ks.setWindspeedmin(Long.parseLong(obj.getString("WindSpeedMin")));
                                    }catch(Exception e){
                                        ks.setWindspeedmin(0L);//TODO: cover exception
                                    }
                               if(obj.has("WindSpeedMax"))
                                   try{
                                       ks.setWindspeedmax(Long.parseLong(obj.getString("WindSpeedMax")));
                                   }catch(Exception e){
                                       ks.setWindspeedmax(0L);//TODO: cover exception
                                   }
                               if(obj.has("RatingId"))
                                   try{
                                       ks.setRatingid(Long.parseLong(obj.getString("RatingId")));
                                   }catch(Exception e){
                                       ks.setRatingid(0L);//TODO: cover exception
                                   }
                               if(obj.has("WeatherId"))
                                   try{
                                       ks.setWeatherid(Long.parseLong(obj.getString("WeatherId")));
                                   }catch(Exception e){
                                       ks.setWeatherid(0L);//TODO: cover exception
                                   }
                               if(obj.has("SpotItemId")){
                                   Spot spot = new Spot();
                                   spot.setItemId(Long.parseLong(obj.getString("SpotItemId")));
                                   spot.setName(obj.getString("SpotTitle"));//Get spot title for display purpose
                                   ks.setSpot(spot);
                               }
                               // Board fields are not read here, so sessions from this call carry
                               // a spot and a kite but never a Board.
                               if(obj.has("KiteItemId")){
                                   Kite kite = new Kite();
                                   kite.setId(obj.getString("KiteItemId"));
                                   kite.setName(obj.getString("KiteTitle"));
                                   ks.setKite(kite);
                               }
                               sessions.add(ks);
                            }
                        }
                        
                        
                    }
                    Collections.sort(sessions,new KiteSessionStartDateComparator());
                    for(KiteSessionServiceListener l:this.listeners){
                        // The list is delivered through onSuccessKiteSessions, the same callback
                        // as getKiteSessions, so listeners cannot tell which call produced it.
                        l.onSuccessKiteSessions(sessions);
                    }
                }else{
                    for(KiteSessionServiceListener l:this.listeners){
                        l.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
                    }
                }
            }else{
                for(KiteSessionServiceListener l:this.listeners){
                    l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
                }
            }
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
            }
        }catch(SocketTimeoutException ste){
            ste.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
            }
        } catch (IOException e) {
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
            }
        }catch(JSONException jsone){
            jsone.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
            }
        } catch (Exception e) {
            // Errors map as in getKiteSessions: timeouts get their own codes, other I/O errors
            // give SERVER_ERROR, and everything else gives UNKNOWN_ERROR.
            e.printStackTrace();
            for(KiteSessionServiceListener l:this.listeners){
                l.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
            }
        }
    }
}
