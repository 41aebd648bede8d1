package com.galrevex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's public entry: signs a user in to the web service, hands out the user's credentials,
 * discovers readers and unlocks them over bluetooth LE or classic pairing. Audits and link
 * results that readers give are reported to the web service.
 */
public class GalreVexSDK implements IInternalBLECallback, IInternalBTCCallback
{
    /**
     * Returned when an operation has started; its result comes through the callback.
     */
    public static final VPError RET_BT_SUCCESS = new VPError(0, "Operation started.", 901);

    private static final int WEB_TIMEOUT = 30;
    private static GalreVexSDK instance = null;

    private Context m_Context;
    private List<InternalGalreVex> m_GalreVexes = new ArrayList<InternalGalreVex>();
    // Pending link messages by serial number, removed once a reader took them
    private HashMap<String, InternalLink> m_Links = new HashMap<String, InternalLink>();
    private InternalGalreVex m_currentGalreVex;
    private VPCredential m_currentCredential;
    private IUnlockReaderCallback m_UnlockCallback;

    /**
     * One shared instance, created on the first call.
     */
    public static GalreVexSDK getInstance(Context context)
    {
        if (instance == null)
            instance = new GalreVexSDK(context.getApplicationContext());

        return instance;
    }

    protected GalreVexSDK(Context context)
    {
        m_Context = context;
    }

    /**
     * Sets the address of the web service, e.g. https://host:port, that every request goes to.
     */
    public static void setDomainURL(String url)
    {
        WebDataRequest.setDomainURL(url);
    }

    /**
     * Signs the user in; the result and the user's credentials come to the callback on this
     * thread's looper.
     */
    public VPError login(VPUser user, final ILoginCallback callback)
    {
        if (!user.hasValidAuthParams())
        {
            return new VPError(814, "A phone number and a password are needed to log in.", 900);
        }

        JSONObject params = new JSONObject(user.getUserParams());
        try
        {
            params.put("device_id", Common.GetBluetooth(m_Context));
        }
        catch (JSONException e) {}

        UIHandler handler = new UIHandler()
        {
            @Override
            public void returnToUI(Message msg)
            {
                WebData data = getData();
                if (data.getError() != 0)
                {
                    callback.onLogin(new VPError(data.getError(), data.getMessage(), 900), null);
                    return;
                }
                try
                {
                    JSONObject answer = new JSONObject(data.getData());
                    if (answer.getInt("error") != 0)
                    {
                        callback.onLogin(new VPError(answer.getInt("error"), answer.optString("message"), 900), null);
                        return;
                    }
                    WebDataRequest.setSessionId(answer.getString("session_id"));
                    m_GalreVexes.clear();
                    m_Links.clear();
                    List<VPCredential> credentials = new ArrayList<VPCredential>();
                    JSONArray list = answer.getJSONArray("credentials");
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject item = list.getJSONObject(i);
                        InternalGalreVex galrevex = new InternalGalreVex();
                        galrevex.setRootValues(item.getJSONObject("root").getJSONArray("keys"), item.getJSONObject("root").getJSONArray("values"));
                        galrevex.setPinValues(item.getJSONObject("pin").getJSONArray("keys"), item.getJSONObject("pin").getJSONArray("values"));
                        galrevex.setSiteValues(item.getJSONObject("site").getJSONArray("keys"), item.getJSONObject("site").getJSONArray("values"));
                        if (item.optString("link").length() > 0)
                        {
                            InternalLink link = new InternalLink();
                            link.messages = item.getString("link");
                            m_Links.put(galrevex.serial_number, link);
                        }
                        m_GalreVexes.add(galrevex);
                        credentials.add(galrevex.getCredential());
                    }
                    callback.onLogin(new VPError(0, answer.optString("message"), 901), credentials);
                }
                catch (Exception e)
                {
                    callback.onLogin(new VPError(17, "The answer of the web service could not be read.", 900), null);
                }
            }
        };

        new WebDataRequest(WebDataRequest.getDomainURL() + "/login", params, handler, WEB_TIMEOUT).post();
        return RET_BT_SUCCESS;
    }

    /**
     * Starts or stops discovering readers; the readers seen come to the callback about once a
     * second. Stop with the callback that started.
     */
    public VPError discoverReaders(boolean start, IInternalDiscoverReadersCallback callback)
    {
        return VPBleManager.getInstance().startDiscovery(start, callback, this);
    }

    /**
     * Decodes the status of a discovered reader with the key of the user's credential for it; the
     * status of a reader the user has no credential for stays unknown.
     */
    void setReaderStatus(VPReader reader)
    {
        InternalGalreVex galrevex = findGalreVex(reader.serial_number);
        String clear = (galrevex == null) ? null : VPUtils.decryptData(galrevex.reader_app_key, reader.rawstatus);
        if (clear != null)
        {
            reader.status = Integer.parseInt(clear.substring(0, 2), 16);
            reader.hasAudits = reader.getStatus(VPReader.READER_STATUS_HAS_AUDITS) == VPReader.READER_STATUS_YES;
            reader.hasMessages = m_Links.containsKey(reader.serial_number);
        }
    }

    private InternalGalreVex findGalreVex(String serial)
    {
        InternalGalreVex galrevex = null;
        for (InternalGalreVex item : m_GalreVexes)
        {
            if (item.serial_number != null && item.serial_number.equals(serial))
                galrevex = item;
        }
        return galrevex;
    }

    /**
     * Unlocks the reader of the credential; the result comes to the callback.
     */
    public VPError unlockReader(VPCredential credential, IUnlockReaderCallback callback)
    {
        InternalGalreVex galrevex = findGalreVex(credential.serial_number);
        if (galrevex == null)
        {
            return new VPError(815, "There is no credential for this reader.", 900);
        }

        VPError e;
        if ("BTC".equals(galrevex.reader_type))
        {
            e = VPBtcManager.getInstance().startUnlock(m_Context, galrevex, this);
        }
        else
        {
            e = VPBleManager.getInstance().startUnlock(galrevex, Common.GetCleanUUID(m_Context), m_Links.get(galrevex.serial_number), System.currentTimeMillis() / 1000, this);
        }

        if (e == RET_BT_SUCCESS)
        {
            m_currentGalreVex = galrevex;
            m_currentCredential = credential;
            m_UnlockCallback = callback;
        }
        return e;
    }

    @Override
    public void onUnlockStatus(VPError result)
    {
        m_UnlockCallback.onUnlockReader(result, m_currentCredential);
    }

    @Override
    public void onReceiveAudit(VPError result, InternalAudit audit)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("serial", audit.serial);
        params.put("genvizpin", audit.genvizpin);
        params.put("event", audit.event);
        params.put("timestamp", audit.timestamp);
        postToService("/audit", params);
    }

    @Override
    public void onCompleteLink(VPError result, InternalLink pin)
    {
        m_Links.values().remove(pin);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pin_id", m_currentGalreVex.pin_id);
        params.put("result", result.code);
        postToService("/link", params);
    }

    /**
     * Reports to the web service with the session id; readers call back on their own threads,
     * so the request starts on the main looper.
     */
    private void postToService(final String path, final HashMap<String, Object> params)
    {
        params.put("session_id", WebDataRequest.getSessionId());
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                UIHandler handler = new UIHandler()
                {
                    @Override
                    public void returnToUI(Message msg) {}
                };
                new WebDataRequest(WebDataRequest.getDomainURL() + path, new JSONObject(params), handler, WEB_TIMEOUT).post();
            }
        });
    }
}
