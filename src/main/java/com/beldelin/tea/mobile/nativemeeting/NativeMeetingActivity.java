/*
 * Runs a meeting screen that joins a meeting over HTTP, streams the local camera and microphone
 * over WebRTC, and shows members, chat, voice notes and host tools. onResume calls
 * resolveAndStart, which turns a six-digit number or an id into a meeting id, loads meeting info,
 * fetches a signaling token and then calls initRtcAndConnect. That method opens one connection to
 * the SFU and a WebSocket whose messages handleSignal dispatches, including per-peer mesh
 * connections kept in shared maps. The get and post helpers run each request on a new thread and
 * deliver the JSON result on the UI thread. A 3-second handler loop refreshes chat, and onDestroy
 * stops the loop and releases the connections, tracks, sources, renderers and player.
 */
package com.beldelin.tea.mobile.nativemeeting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldelin.tea.mobile.farm.Img;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 原生会议页：WebRTC(SFU) 采集/推流 + 远端播放 + HTTP 调用服务端。
 */
public class NativeMeetingActivity extends Activity {
    /**
     * Prefix for every HTTP path, both upload endpoints, the fallback invite link and voice URLs
     * that are not absolute.
     */
    public static final String BASE = "https://teahouse.example";

    private LinearLayout root, remoteRow, chatBox;
    private ScrollView partScroll;
    private LinearLayout partBox;   // 成员列表
    private ScrollView chatScroll;

    /**
     * chatSheet starts hidden and is shown by toggleChat. plusPanel starts hidden and opens only
     * from the ＋ button while the input is blank.
     */
    private LinearLayout chatSheet, plusPanel;
    private EditText input; private Button plusBtn, chatBtn;
    private TextView titleTv, statusTv;
    private SurfaceViewRenderer localRenderer;
    private Button micBtn, camBtn, switchBtn, hangBtn;

    /**
     * micOn and camOn mirror the enabled state of the local tracks and drive the button labels.
     * started becomes true only when initRtcAndConnect finishes without an exception, and onResume
     * checks it so that startup runs once.
     */
    private boolean micOn = true, camOn = true, started = false, plusOpen = false;

    // Mesh 直连：peerId -> PeerConnection
    private final HashMap<String, PeerConnection> meshPcs = new HashMap<>();
    /**
     * Reverse lookup from connection to peer id. It is written and cleared together with meshPcs
     * under the meshPcs lock, so both maps hold the same pairs.
     */
    private final HashMap<PeerConnection, String> meshPeerOf = new HashMap<>();
    /**
     * Renderer of each mesh peer's video, keyed by peer id so that mesh-peer-left can remove the
     * right view. It is read and written only inside runOnUiThread blocks.
     */
    private final HashMap<String, SurfaceViewRenderer> meshRenderers = new HashMap<>();
    /**
     * Set by onResume before resolveAndStart so that a second resume does not start a parallel
     * join. Each failure path resets it to false, which lets the next onResume retry.
     */
    private boolean starting = false;
    /**
     * Parsed once in initRtcAndConnect and reused for every mesh PeerConnection, so mesh peers use
     * the same ICE servers as the SFU connection.
     */
    private java.util.List<PeerConnection.IceServer> iceList = new java.util.ArrayList<>();
    /**
     * Filled in onOpen with the signaling token and compared against ids in mesh-peers, so the
     * client does not open a connection to itself.
     */
    private String myUid = "";

    // 语音消息录制/播放
    private android.media.MediaRecorder recorder; 
    /**
     * True only between a successful recorder.start() and the next stopAndSendVoice. toggleRecord
     * reads it to decide whether a tap starts or finishes a recording.
     */
    private boolean recording = false;
    private File recFile; private android.media.MediaPlayer player;
    // 聊天轮询（每3秒，每两轮刷新会议信息）
    private final android.os.Handler pollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * pollTick counts runs of pollTask, so meeting info reloads on ticks 2, 4 and 6. That is every
     * 6 seconds, while chat reloads every 3.
     */
    private boolean polling = false; private int pollTick = 0;
    /**
     * The task returns early once polling is false, so it stops rescheduling itself. Each refresh
     * swallows its own errors so that one failure does not end the loop.
     */
    private final Runnable pollTask = new Runnable() { @Override public void run() {
        if (!polling) return; try { loadChat(); } catch (Throwable ig) {}
        if (++pollTick % 2 == 0) { try { loadInfo(); } catch (Throwable ig) {} }
        pollHandler.postDelayed(this, 3000); } };

    /**
     * The one signaling socket. It carries SFU offer, answer and ice messages as well as
     * mesh-signal messages for the direct peer connections.
     */
    private WsClient ws;
    private PeerConnectionFactory factory;
    private EglBase eglBase;
    /**
     * The single connection to the SFU. Mesh connections are separate and live in meshPcs.
     */
    private PeerConnection pc;
    private AudioTrack audioTrack;
    private VideoTrack videoTrack;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper surfaceHelper;
    /**
     * Collects the renderers of both the SFU connection and the mesh connections so that onDestroy
     * can release them all. receivers only accumulates the RtpReceivers passed to onAddTrack.
     */
    private final List<SurfaceViewRenderer> remoteRenderers = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();

    /**
     * Filled by loadInfo from the server's data object. meetingId may start as a six-digit meeting
     * number and is replaced by the real id in joinThenStart.
     */
    private String meetingId = "", channelId = "", meetingNo = "", title = "", hostUid = "";
    private boolean isHost = false;
    /**
     * nameMap maps uid to display name and is filled by loadMembers. lastParticipants keeps the
     * last participant array so that names arriving later can re-render the list.
     */
    private final HashMap<String,String> nameMap = new HashMap<>(); private JSONArray lastParticipants = null;
    /**
     * Reads the meeting id from the meetingId extra, or else the meetingNo extra. If both are
     * missing, meetingId stays null and onResume never starts the meeting. Startup itself happens
     * in onResume, not here.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Color.parseColor("#1B5E20"));
        meetingId = getIntent().getStringExtra("meetingId");
        if (meetingId == null) meetingId = getIntent().getStringExtra("meetingNo");
        buildUi();
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 101);
    }

    /**
     * Converts dp to pixels by multiplying by screen density and rounding. For example, 56dp at
     * density 2.75 gives 154px.
     */
    private int dp(float v){ return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Builds a TextView with text size in sp and an optional bold face kept on the current
     * typeface.
     */
    private TextView tv(String t, float sp, int color, boolean bold){
        TextView x = new TextView(this); x.setText(t); x.setTextSize(sp); x.setTextColor(color);
        if (bold) x.setTypeface(x.getTypeface(), Typeface.BOLD); return x; }

    // 去掉按钮最小宽度与内边距，适配小方块按钮
    private void compact(Button b){
        b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0, 0, 0, 0); b.setIncludeFontPadding(false); }

    /**
     * Shared button style: 12sp, no forced capitals, light grey-green background, dark text.
     * Callers override colours where needed, for example the red leave button.
     */
    private Button mkBtn(String t){
        Button b = new Button(this); b.setText(t); b.setAllCaps(false); b.setTextSize(12);
        b.setBackgroundColor(Color.parseColor("#EAEFEA")); b.setTextColor(Color.parseColor("#222222")); return b; }

    /**
     * The order of root.addView calls sets the vertical order on screen. The member list has
     * weight 1, so it takes whatever height the fixed rows leave and shrinks when the 340dp chat
     * sheet becomes visible.
     */
    private void buildUi() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // 顶栏（白底）
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(Color.parseColor("#FFFFFF"));
        top.setPadding(dp(12), dp(10), dp(12), dp(10));
        titleTv = tv("🎥 茶馆会议", 16, Color.parseColor("#111111"), true);
        top.addView(titleTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusTv = tv("", 12, Color.parseColor("#2E7D32"), false);
        top.addView(statusTv); root.addView(top);

        // 视频区：左=自己（小窗，约 3:4，可开关），右=对方
        localRenderer = new SurfaceViewRenderer(this);
        // The local preview is a fixed 56×74dp box, about 3:4. Remote renderers added later use
        // the same size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(74));
        lp.leftMargin = dp(10); lp.topMargin = dp(6);
        localRenderer.setBackgroundColor(Color.parseColor("#22000000"));
        LinearLayout videoRow = new LinearLayout(this); videoRow.setOrientation(LinearLayout.HORIZONTAL);
        videoRow.addView(localRenderer, lp);
        remoteRow = new LinearLayout(this); remoteRow.setOrientation(LinearLayout.HORIZONTAL);
        // remoteRow takes the remaining width with weight 1, and each remote video renderer is
        // appended to it.
        videoRow.addView(remoteRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(videoRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 成员列表标签
        TextView partLbl = tv("参会成员", 12, Color.parseColor("#888888"), false);
        partLbl.setPadding(dp(12), dp(6), dp(12), dp(2)); root.addView(partLbl);
        // 参与人头像列表（头像+名字）
        partScroll = new ScrollView(this); partBox = new LinearLayout(this);
        partBox.setOrientation(LinearLayout.VERTICAL); partBox.setPadding(dp(12), 0, dp(12), dp(4));
        // -1 and 0 mean MATCH_PARENT width and zero height, and weight 1 then gives the scroll
        // view the free vertical space.
        partScroll.addView(partBox); root.addView(partScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // ===== 聊天面板（白底，白框内输入）=====
        chatSheet = new LinearLayout(this); chatSheet.setOrientation(LinearLayout.VERTICAL);
        chatSheet.setBackgroundColor(Color.parseColor("#FFFFFF")); // 与参会区同底
        TextView ct = tv("💬 聊天", 13, Color.parseColor("#111111"), true);
        ct.setPadding(dp(12), dp(8), dp(12), dp(4)); chatSheet.addView(ct);
        chatScroll = new ScrollView(this); chatBox = new LinearLayout(this);
        chatBox.setOrientation(LinearLayout.VERTICAL); chatBox.setPadding(dp(12), 0, dp(12), dp(6));
        // The chat scroll gets weight 1 inside the sheet, so the input row and the tool panel
        // below it stay at the bottom of the fixed-height sheet.
        chatScroll.addView(chatBox); chatSheet.addView(chatScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // 控制栏：聊天位是收起/展开聊天
        LinearLayout ctrl = new LinearLayout(this); ctrl.setOrientation(LinearLayout.HORIZONTAL);
        ctrl.setGravity(Gravity.CENTER); ctrl.setBackgroundColor(Color.parseColor("#F2F4F2"));
        ctrl.setPadding(dp(6), dp(6), dp(6), dp(6));
        micBtn = mkBtn("🎙 静音"); camBtn = mkBtn("📷 摄像头"); switchBtn = mkBtn("🔄 翻转");
        chatBtn = mkBtn("💬 聊天"); hangBtn = mkBtn("📕 离开"); hangBtn.setBackgroundColor(Color.parseColor("#B71C1C")); hangBtn.setTextColor(Color.WHITE);
        // -2 is WRAP_CONTENT height. Zero width plus weight 1 splits the control bar into five
        // equal buttons.
        ctrl.addView(micBtn, new LinearLayout.LayoutParams(0, -2, 1));ctrl.addView(camBtn, new LinearLayout.LayoutParams(0, -2, 1));
        ctrl.addView(switchBtn, new LinearLayout.LayoutParams(0, -2, 1));ctrl.addView(chatBtn, new LinearLayout.LayoutParams(0, -2, 1));
        ctrl.addView(hangBtn, new LinearLayout.LayoutParams(0, -2, 1)); chatBtn.setOnClickListener(vv -> toggleChat());
        root.addView(ctrl);
        micBtn.setOnClickListener(v -> { toggleMic(); }); camBtn.setOnClickListener(v -> { toggleCam(); });
        switchBtn.setOnClickListener(v -> { switchCam(); });
        hangBtn.setOnClickListener(v -> { leave(); });
        // 输入框（聊天内，白框）
        LinearLayout ir = new LinearLayout(this); ir.setOrientation(LinearLayout.HORIZONTAL);
        ir.setGravity(Gravity.CENTER_VERTICAL); ir.setBackgroundColor(Color.parseColor("#F2F4F2")); ir.setPadding(dp(6), dp(6), dp(6), dp(6));
        Button recBtn = mkBtn("🎤"); compact(recBtn); recBtn.setOnClickListener(new android.view.View.OnClickListener(){@Override public void onClick(android.view.View x){toggleRecord();}});
        input = new EditText(this); input.setHint("说点什么…"); input.setTextSize(14f);
        input.setTextColor(Color.parseColor("#111111")); input.setHintTextColor(Color.parseColor("#999999"));
        input.setBackgroundColor(Color.parseColor("#FFFFFF")); input.setPadding(dp(10), dp(8), dp(10), dp(8));
        plusBtn = mkBtn("＋"); compact(plusBtn);
        ir.addView(recBtn, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1f);
        ip.leftMargin = dp(6); ip.rightMargin = dp(6); ir.addView(input, ip);
        ir.addView(plusBtn, new LinearLayout.LayoutParams(dp(38), dp(38)));
        chatSheet.addView(ir);// ＋：空=显工具面板；有字=发送

        // The button has two jobs. Text that is non-blank after trimming is sent, while empty or
        // whitespace-only input toggles the tool panel.
        plusBtn.setOnClickListener(v -> {
            String t = input.getText().toString().trim();
            if (t.length() > 0) sendText(); else togglePlus();
        });
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Keeps the button label in step with the input on each edit. When text appears, it
            // also closes an open panel and clears plusOpen so that the flag and the visibility
            // stay matched.
            @Override public void afterTextChanged(android.text.Editable e) {
                boolean has = e != null && e.toString().trim().length() > 0;
                if (has) {
                    plusBtn.setText("发送"); plusBtn.setBackgroundColor(Color.parseColor("#2E7D32")); plusBtn.setTextColor(Color.WHITE);
                    if (plusOpen) { plusOpen = false; plusPanel.setVisibility(View.GONE); }
                } else {
                    plusBtn.setText("＋"); plusBtn.setBackgroundColor(Color.parseColor("#EAEFEA")); plusBtn.setTextColor(Color.parseColor("#222222"));
                }
            }
        });

        // 隐藏的功能面板
        plusPanel = new LinearLayout(this); plusPanel.setOrientation(LinearLayout.HORIZONTAL);
        plusPanel.setBackgroundColor(Color.parseColor("#F2F4F2")); plusPanel.setPadding(dp(4), dp(8), dp(4), dp(8));
        plusPanel.setVisibility(View.GONE);
        // onPanel picks the action by searching these labels for substrings, so changing a label's
        // wording can break its action.
        String[] opts = {"🖼 上传图片", "✉️ 邀请", "🤖 AI秘书", "⏳ 等候室", "📕 结束"};
        for (String o : opts) { final String op = o; Button b = mkBtn(o); b.setTextSize(11f);
            b.setOnClickListener(v -> onPanel(op));
            plusPanel.addView(b, new LinearLayout.LayoutParams(0, -2, 1)); }
        // The whole chat sheet starts hidden, and toggleChat shows it and loads messages.
        chatSheet.addView(plusPanel);chatSheet.setVisibility(View.GONE);
        int sheetH = dp(340);
        root.addView(chatSheet, new LinearLayout.LayoutParams(-1, sheetH));
        setContentView(root);
    }

    private void toggleChat(){
        // showing is true when the sheet was not visible before the tap. Chat loads right when it
        // is opened so that it is not stale until the next poll.
        boolean showing = chatSheet.getVisibility() != View.VISIBLE;
        chatSheet.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (showing) loadChat();
        chatBtn.setText(showing ? "💬 收起" : "💬 聊天");
    }
    /**
     * Flips plusOpen and applies it to the panel's visibility. The text watcher can also close the
     * panel.
     */
    private void togglePlus(){ plusOpen = !plusOpen; plusPanel.setVisibility(plusOpen ? View.VISIBLE : View.GONE); }

    /**
     * The first matching substring wins. Each label contains exactly one of these keys.
     */
    private void onPanel(String op){
        if (op.contains("上传图片")) { pickImage(); }
        else if (op.contains("邀请")) { doInvite(); }
        else if (op.contains("AI秘书")) { doAiSecretary(); }
        else if (op.contains("等候室")) { doWaitingRoom(); }
        else if (op.contains("结束")) { doEnd(); }
    }

    // ---------------- HTTP ----------------
    private String token(){ try{ android.content.SharedPreferences sp = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE); String t = sp.getString("***", ""); if (t==null||t.length()==0) t = sp.getString("auth_token", ""); return t==null?"":t; }catch(Throwable x){ return ""; } }

    /**
     * Performs one blocking request and returns the parsed JSON. For status 400 or higher it reads
     * the error stream. A body that is not JSON, including an empty one, becomes {success:false,
     * error:"HTTP <code>"}, so only connection or I/O errors reach the caller as exceptions.
     */
    private JSONObject http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        String tk = token(); if (tk.length() > 0) c.setRequestProperty("Authorization", "Bearer " + tk);
        if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is written as UTF-8 JSON, and the try-with-resources closes the stream
            // before the response code is read.
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); } }
        int code = c.getResponseCode();
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = readAll(is);
        try { return new JSONObject(text); } catch (Exception e) { JSONObject o = new JSONObject(); o.put("success", false); o.put("error", "HTTP " + code); return o; }
    }
    /**
     * Concatenates lines without their line breaks, which is fine for JSON. A null stream returns
     * "", and http then turns that into its HTTP-code error object.
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return ""; BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln; try { while ((ln = r.readLine()) != null) sb.append(ln); } finally { r.close(); } return sb.toString(); }
    /**
     * Each call starts a new thread for the blocking request, turns an exception into an error
     * object through err, and posts cb to the UI thread. cb therefore runs with a non-null object
     * even on network failure.
     */
    private void get(final String path, final Consumer<JSONObject> cb){
        new Thread(() -> { JSONObject r; try { r = http("GET", path, null); } catch (Exception e) { r = err(e); }
            final JSONObject rr = r; runOnUiThread(() -> cb.accept(rr)); }).start();
    }
    /**
     * Same pattern as get with a JSON body. Concurrent calls run in parallel, and their callbacks
     * may arrive in either order.
     */
    private void post(final String path, final JSONObject body, final Consumer<JSONObject> cb){
        new Thread(() -> { JSONObject r; try { r = http("POST", path, body); } catch (Exception e) { r = err(e); }
            final JSONObject rr = r; runOnUiThread(() -> cb.accept(rr)); }).start();
    }
    /**
     * Builds {success:false, error} with the exception message, or a generic network-error text
     * when the message is null.
     */
    private JSONObject err(Exception e){ try { JSONObject o = new JSONObject(); o.put("success", false); o.put("error", e.getMessage()==null?"网络错误":e.getMessage()); return o; } catch(Exception x){ return new JSONObject(); } }

    // ---------------- API 调用 ----------------
    private void resolveAndStart(){
        // 6位数字=会议号 → 先 /meeting/join 拿会议ID；否则先查会议信息取会议号
        boolean isNo = meetingId != null && meetingId.matches("\\d{6}");
        if (isNo) { joinThenStart(meetingId); return; }
        get("/api/meeting/info?meetingId=" + enc(meetingId), d -> {
            JSONObject dd = d.optJSONObject("data");
            String no = dd != null ? dd.optString("meeting_no", dd.optString("meetingNo","")) : "";
            if (no.length() > 0) { joinThenStart(no); } else { loadInfo(); fetchTokenAndStart(); }
        });
    }
    /**
     * Joins by meeting number, then reads the meeting id from meetingId or else id. Any failure
     * shows the error and resets starting so that a later onResume can retry. On success it loads
     * info and starts WebRTC.
     */
    private void joinThenStart(String no){
        statusTv.setText("正在加入 " + no + "…");
        post("/api/meeting/join", body("meetingNo", no), d -> {
            if (!d.optBoolean("success")) { starting = false; statusTv.setText("❌ " + d.optString("error", "无法加入会议")); return; }
            JSONObject dd = d.optJSONObject("data");
            String mid = dd != null ? dd.optString("meetingId", dd.optString("id", "")) : "";
            if (mid.length() == 0) { starting = false; statusTv.setText("❌ 未获取到会议ID"); return; }
            meetingId = mid; loadInfo(); fetchTokenAndStart();
        });
    }
    /**
     * Called at start, on every second poll tick and on peer-joined or peer-left signals. Each
     * success overwrites the meeting fields, rebuilds the member list, and with a channel id also
     * reloads chat and channel members.
     */
    private void loadInfo(){
        get("/api/meeting/info?meetingId=" + enc(meetingId), d -> {
            if (!d.optBoolean("success")) { statusTv.setText("❌ " + d.optString("error","")); return; }
            JSONObject dd = d.optJSONObject("data");
            title = dd.optString("title", "茶馆会议");
            meetingNo = dd.optString("meeting_no", dd.optString("meetingNo",""));
            channelId = dd.optString("channelId", "");
            hostUid = dd.optString("host_uid", dd.optString("hostUid",""));
            isHost = dd.optBoolean("isHost", false);
            titleTv.setText("🎥 " + title + (meetingNo.length()>0 ? " · " + meetingNo : ""));
            statusTv.setText(isHost ? "主持人" : "参会中");
            lastParticipants = dd.optJSONArray("participants"); renderParticipants(lastParticipants, null);
            if (channelId.length() > 0) { loadChat(); loadMembers(); }
        });
    }
    /**
     * Reads the member array from data.members, or from data.list when members is absent. Uid and
     * name each try several keys. Only entries with both are stored, and a later duplicate uid
     * overwrites the earlier name.
     */
    private void loadMembers(){
        if (channelId.length() == 0) return;
        get("/api/im/channels/" + enc(channelId) + "/members", d -> {
            JSONObject dd = d.optJSONObject("data");
            JSONArray arr = dd == null ? null : dd.optJSONArray(dd.optJSONArray("members") != null ? "members" : "list");
            if (arr != null) for (int i=0;i<arr.length();i++){ JSONObject m = arr.optJSONObject(i); if (m==null) continue;
                String u = m.optString("uid", m.optString("userUid", m.optString("user_uid","")));
                String n = m.optString("name", m.optString("nickname", m.optString("username","")));
                if (u.length()>0 && n.length()>0) nameMap.put(u, n); }
            // The participant list is drawn before member names arrive, so it is redrawn from
            // lastParticipants to pick up the names.
            if (lastParticipants != null) renderParticipants(lastParticipants, null);  // 重渲染(带名字)
        });
    }
    /**
     * Falls back to a generic label plus the last four characters of the uid. For example, uid
     * "u12345678" gives the label followed by "5678", while a shorter uid such as "ab" is used
     * whole.
     */
    private String displayName(String uid){ if (uid==null||uid.length()==0) return "茶友"; String n = nameMap.get(uid); if (n!=null&&n.length()>0) return n; return "茶友"+(uid.length()>=4?uid.substring(uid.length()-4):uid); }
    /**
     * Clears and rebuilds the list on each call. A row's name comes from nickname or name, else
     * displayName. The host is the participant whose uid equals hostUid, shown in gold with a tag.
     * The avatar is the name's first character.
     */
    private void renderParticipants(JSONArray parts, JSONArray waiting){
        partBox.removeAllViews();
        if (parts != null) for (int i=0;i<parts.length();i++){ JSONObject p = parts.optJSONObject(i); if (p==null) continue;
            String uid = p.optString("user_uid", p.optString("uid",""));
            String nm = p.optString("nickname", p.optString("name",""));
            if (nm.length()==0) nm = displayName(uid);
            boolean isHostP = (uid.length()>0 && uid.equals(hostUid));
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(6), 0, dp(6));
            // 纯色圆点占位，主持人金色 + 标签（无描边圈）
            TextView av = tv(nm.length()>0?nm.substring(0,1):"茶", 16, Color.WHITE, true); av.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(isHostP ? "#E8A33D" : "#4CAF50"));av.setBackground(bg);
            row.addView(av, new LinearLayout.LayoutParams(dp(36), dp(36)));
            row.addView(tv("  " + nm + (isHostP?"  👑主持人":""), 14, Color.parseColor("#111111"), false), new LinearLayout.LayoutParams(0,-2,1));
            partBox.addView(row);
        }
        // Shows a waiting placeholder when no row was added, including for a null array or one
        // with only null entries.
        if (partBox.getChildCount()==0) partBox.addView(tv("等待成员加入…", 13, Color.parseColor("#999999"), false));
    }

    /**
     * Fetches up to 80 messages and replaces the whole chat list. If the response has no messages
     * array, for example on an error, the existing lines stay untouched.
     */
    private void loadChat(){
        if (meetingId.length() == 0) return;
        get("/api/meeting/chat?meetingId=" + enc(meetingId) + "&limit=80", d -> {
            JSONObject dd = d.optJSONObject("data"); JSONArray msgs = dd == null ? null : dd.optJSONArray("messages");
            if (msgs == null) return;
            chatBox.removeAllViews();
            for (int i=0;i<msgs.length();i++){ JSONObject m = msgs.optJSONObject(i); if (m==null) continue;
                addChatLine(m.optString("fromName",""), m.optString("content",""), m.optInt("contentType",1)); }
            scrollChat();
        });
    }

    /**
     * Does nothing if already polling. The first run comes 3 seconds after the call, not
     * immediately.
     */
    private void startPolling(){ if (polling) return; polling = true; pollHandler.postDelayed(pollTask, 3000); }
    private void stopPolling(){ polling = false; pollHandler.removeCallbacks(pollTask); }
    /**
     * contentType 3 is a tappable voice note, 2 is an image at 170dp width, and any other type is
     * plain text. Type 2 or 3 with empty content also falls through to a text line.
     */
    private void addChatLine(String who, String content, int type){
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(3), 0, dp(3));
        if (who != null && who.length()>0) row.addView(tv(who, 11, Color.parseColor("#888888"), false));
        if (type == 3 && content != null && content.length()>0) {   // 语音消息：点击播放
            final String url = content;
            TextView vm = tv("🎤 语音消息（点击播放）", 14, Color.parseColor("#2E7D32"), true);
            vm.setPadding(0, dp(2), 0, dp(2)); vm.setOnClickListener(v -> playVoice(url));
            row.addView(vm);
        }
        else if (type == 2 && content != null && content.length()>0) {        // 图片消息
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setAdjustViewBounds(true); iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            int w = dp(170);
            row.addView(iv, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
            Img.load(iv, content);
            iv.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View x){ showImage(content); } });
        } else { row.addView(tv(content, 14, Color.parseColor("#111111"), false)); }
        chatBox.addView(row);
    }
    /**
     * Posting defers the scroll until the newly added rows have been laid out, so FOCUS_DOWN
     * reaches the real bottom.
     */
    private void scrollChat(){ chatScroll.post(new Runnable(){ public void run(){ chatScroll.fullScroll(ScrollView.FOCUS_DOWN); } }); }

    // ── 语音消息：点🎤开始录音，再点结束并上传发送；点语音条播放 ──
    private void toggleRecord(){
        // A tap while recording stops and sends. Otherwise it records AAC in MPEG-4 to a
        // time-stamped file in the cache directory. Any setup failure releases the partly built
        // recorder and leaves recording false.
        if (recording) { stopAndSendVoice(); return; }
        try {
            recFile = new File(getCacheDir(), "vm_" + System.currentTimeMillis() + ".m4a");
            recorder = new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recFile.getAbsolutePath());
            recorder.prepare(); recorder.start(); recording = true;
            MeetingUi.toast(this, "🎤 录音中…再次点击发送"); 
        } catch (Throwable t) { recording = false; if (recorder != null) { try { recorder.release(); } catch (Throwable ig) {} recorder = null; } MeetingUi.toast(this, "无法录音：" + (t.getMessage()==null?"请检查麦克风权限":t.getMessage())); }
    }
    /**
     * Stops and releases the recorder, ignoring errors, because stop() can throw on a very short
     * take. A file under 500 bytes is rejected as too short. Otherwise the file is uploaded on a
     * background thread and sent as chat type 3.
     */
    private void stopAndSendVoice(){
        try { if (recorder != null) recorder.stop(); } catch (Throwable ig) {}
        try { if (recorder != null) recorder.release(); } catch (Throwable ig) {}
        recorder = null; recording = false;
        if (recFile == null || !recFile.exists() || recFile.length() < 500) { MeetingUi.toast(this, "录音太短"); return; }
        MeetingUi.toast(this, "上传语音…"); final File f = recFile;
        new Thread(() -> { try { String url = uploadFile(Uri.fromFile(f), "voice.m4a", "audio/mp4"); runOnUiThread(() -> sendChat(url, 3)); } catch (Exception e) { runOnUiThread(() -> MeetingUi.toast(this, "发送失败：" + (e.getMessage()==null?"重试":e.getMessage()))); } }).start();
    }
    /**
     * Releases any earlier player, so only one voice note plays at a time. Relative URLs are
     * prefixed with BASE, and playback starts in the prepared callback after asynchronous
     * preparation.
     */
    private void playVoice(String url){
        try {
            if (player != null) { try { player.release(); } catch (Throwable ig) {} }
            player = new android.media.MediaPlayer();
            String u = url.startsWith("http") ? url : (BASE + url);
            player.setDataSource(u);
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener(){ @Override public void onPrepared(android.media.MediaPlayer mp){ mp.start(); } });
            player.prepareAsync();
        } catch (Throwable t) { MeetingUi.toast(this, "播放失败"); }
    }
    // 通用上传（语音/文件）：原生 HttpURLConnection multipart
    private String uploadFile(Uri uri, String fname, String mime) throws Exception {
        String boundary = "----mt" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/im/upload").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(20000); c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String tk = token(); if (tk.length() > 0) c.setRequestProperty("Authorization", "Bearer " + tk);
        try (java.io.OutputStream os = c.getOutputStream()) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fname + "\"\r\nContent-Type: " + mime + "\r\n\r\n";
            os.write(head.getBytes("UTF-8"));
            try (InputStream fis = getContentResolver().openInputStream(uri)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
            }
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // Status 400 or higher reads the error stream. A body that is not JSON makes the
        // JSONObject constructor throw, which the caller reports as a failure.
        String resp = readAll(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream());
        JSONObject r = new JSONObject(resp);
        if (!r.optBoolean("success")) throw new Exception(r.optString("error", "上传失败"));
        return r.optJSONObject("data").optString("url");
    }
    private void showImage(String url){
        android.widget.ImageView iv = new android.widget.ImageView(this);
        iv.setAdjustViewBounds(true); iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        Img.load(iv, url);
        new android.app.AlertDialog.Builder(this).setView(iv).setPositiveButton("关闭", null).show();
    }
    /**
     * Ignores blank content and a missing meeting id. On success it reloads the whole chat so that
     * the new message appears in server order.
     */
    private void sendChat(String content, int type){
        if (content == null || content.trim().length()==0 || meetingId.length()==0) return;
        JSONObject b = new JSONObject(); try { b.put("meetingId", meetingId); b.put("content", content); b.put("contentType", type); } catch (Exception ig) {}
        post("/api/meeting/chat", b, d -> {
            if (d.optBoolean("success")) loadChat(); else MeetingUi.toast(this, d.optString("error","发送失败"));
        });
    }

    /**
     * Opens the system speech recognizer for Chinese free-form input with request code 3001. A
     * device without a recognizer throws, and that shows a toast.
     */
    private void onVoice(){
        try {
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            it.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话…");
            startActivityForResult(it, 3001);
        } catch (Throwable t) { MeetingUi.toast(this, "设备不支持语音识别"); }
    }

    /**
     * Code 3001 puts the first recognized phrase into the input for the user to send. Code 2001
     * uploads the picked image. Cancelled results and other codes are ignored.
     */
    @Override protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        if (req == 3001 && res == RESULT_OK && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && r.size() > 0) input.setText(r.get(0));
        } else if (req == 2001 && res == RESULT_OK && data != null && data.getData()!=null) {
            uploadImage(data.getData());
        }
    }
    /**
     * Asks any app that can open images for one image, and the result comes back to
     * onActivityResult with code 2001.
     */
    private void pickImage(){
        Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(it, 2001); } catch (Throwable t) { MeetingUi.toast(this, "无法打开相册"); }
    }
    /**
     * Uploads on a background thread, then sends the returned URL as an image message (type 2) on
     * the UI thread.
     */
    private void uploadImage(final Uri uri){
        MeetingUi.toast(this, "上传中…");
        new Thread(new Runnable(){ public void run(){
            try { final String url = uploadMultipart(uri); runOnUiThread(new Runnable(){ public void run(){ sendChat(url, 2); } }); }
            catch (Exception e) { runOnUiThread(new Runnable(){ public void run(){ MeetingUi.toast(NativeMeetingActivity.this, "上传失败：" + e.getMessage()); } }); }
        } }).start();
    }
    /**
     * Same multipart upload as uploadFile, but with a fixed file name and an image/jpeg part type.
     */
    private String uploadMultipart(Uri uri) throws Exception {
        String boundary = "----mt" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/im/upload").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(20000); c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String tk = token(); if (tk.length()>0) c.setRequestProperty("Authorization", "Bearer " + tk);
        try (java.io.OutputStream os = c.getOutputStream()) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
            os.write(head.getBytes("UTF-8"));
            try (InputStream fis = getContentResolver().openInputStream(uri)) {
                byte[] buf = new byte[8192]; int n; while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
            }
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        String resp = readAll(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream());
        JSONObject r = new JSONObject(resp);
        if (!r.optBoolean("success")) throw new Exception(r.optString("error", "上传失败"));
        return r.optJSONObject("data").optString("url");
    }

    /**
     * Uses the server's inviteUrl when present, otherwise builds a link from BASE and meetingNo.
     * It copies the link to the clipboard before showing it in a dialog.
     */
    private void doInvite(){
        get("/api/meeting/info?meetingId=" + enc(meetingId), d -> {
            JSONObject dd = d.optJSONObject("data");
            String url = dd != null ? dd.optString("inviteUrl", "") : "";
            if (url.length()==0) url = BASE + "/mobile-app?joinMeeting=" + meetingNo;
            try { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("invite", url)); } catch (Throwable ig) {}
            new AlertDialog.Builder(this).setTitle("邀请参会").setMessage(url).setPositiveButton("知道了", null).show();
        });
    }
    /**
     * Asks the server to start the AI secretary for this meeting and toasts the server's result.
     */
    private void doAiSecretary(){
        post("/api/meeting/ai-secretary/start", body("meetingId", meetingId), d -> {
            if (d.optBoolean("success")) MeetingUi.toast(this, "🤖 AI 秘书已开启");
            else MeetingUi.toast(this, d.optString("error", "AI秘书开启失败"));
        });
    }
    /**
     * Lists waiting users by user_uid, with a generic label when it is missing. Tapping a name
     * posts that string as uid to the admit endpoint. An empty or missing list only shows a toast.
     */
    private void doWaitingRoom(){
        get("/api/meeting/waiting-list?meetingId=" + enc(meetingId), d -> {
            JSONObject dd = d.optJSONObject("data"); JSONArray w = dd == null ? null : dd.optJSONArray("waitingList");
            if (w == null || w.length()==0) { MeetingUi.toast(this, "等候室暂无成员"); return; }
            final String[] names = new String[w.length()];
            for (int i=0;i<w.length();i++){ JSONObject m = w.optJSONObject(i); names[i] = m.optString("user_uid", "成员"); }
            new AlertDialog.Builder(this).setTitle("等候室").setItems(names, (dlg, which) -> {
                JSONObject b = new JSONObject(); try { b.put("meetingId", meetingId); b.put("uid", names[which]); } catch (Exception ig) {}
                post("/api/meeting/admit", b, dd2 -> MeetingUi.toast(this, dd2.optBoolean("success") ? "已准入" : dd2.optString("error","操作失败")));
            }).show();
        });
    }
    /**
     * Asks for confirmation first. Once the end request returns, the screen toasts and leaves
     * whatever the server answered.
     */
    private void doEnd(){
        new AlertDialog.Builder(this).setTitle("结束会议").setMessage("确定结束本次会议？")
            .setPositiveButton("结束", (dlg, w) -> {
                post("/api/meeting/end", body("meetingId", meetingId), d -> { MeetingUi.toast(this, "会议已结束"); leave(); });
            }).setNegativeButton("取消", null).show();
    }

    /**
     * Builds a one-field JSON body. put only fails on an invalid key, so the result is at most
     * empty.
     */
    private JSONObject body(String k, String v){ JSONObject o = new JSONObject(); try { o.put(k, v); } catch (Exception e) {} return o; }
    /**
     * URL-encodes a query value as UTF-8, treating null as the empty string.
     */
    private static String enc(String s){ try { return java.net.URLEncoder.encode(s==null?"":s, "UTF-8"); } catch (Exception e) { return ""; } }

    /**
     * Clears the input before the request returns, so a failed send loses the typed text apart
     * from the error toast.
     */
    private void sendText(){
        String t = input.getText().toString().trim(); if (t.length()==0) return;
        input.setText(""); sendChat(t, 1);
    }

    // ---------------- WebRTC（SFU 信令）----------------
    private void fetchTokenAndStart(){
        post("/api/meeting/sfu-token", body("meetingId", meetingId), d -> {
            if (!d.optBoolean("success")) { starting = false; statusTv.setText("❌ " + d.optString("error","无法进入")); return; }
            JSONObject dd = d.optJSONObject("data");
            initRtcAndConnect(dd.optString("sfuUrl", "wss://teahouse.example/sfu"), dd.optString("sfuToken", token()), dd.optJSONArray("iceServers"));
        });
    }
    /**
     * Takes the first entry of urls, or else url, for each server, and skips entries with neither.
     * Username and credential are set only when non-empty. An empty result gets one default public
     * STUN server.
     */
    private java.util.List<PeerConnection.IceServer> parseIce(JSONArray ice){
        java.util.List<PeerConnection.IceServer> servers = new java.util.ArrayList<>();
        if (ice != null) for (int i=0;i<ice.length();i++){ JSONObject s = ice.optJSONObject(i); if (s==null) continue;
            String url = ""; JSONArray urls = s.optJSONArray("urls");
            if (urls!=null && urls.length()>0) url = urls.optString(0); else url = s.optString("url","");
            if (url.length()==0) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
            if (s.optString("username","").length()>0) b.setUsername(s.optString("username"));
            if (s.optString("credential","").length()>0) b.setPassword(s.optString("credential"));
            servers.add(b.createIceServer());
        }
        if (servers.isEmpty()) servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        return servers;
    }

    private void initRtcAndConnect(final String sfuUrl, final String sfuToken, final org.json.JSONArray iceJson){
        try{
            // The factory must be initialized before the builder is used. One EGL context is
            // shared by the encoder, the decoder and all renderers so that frames can pass between
            // them.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
            eglBase = EglBase.create();
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
            localRenderer.init(eglBase.getEglBaseContext(), null); localRenderer.setMirror(true);
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("audio0", audioSource);
            CameraEnumerator enumerator = new Camera2Enumerator(this);
            String[] names = enumerator.getDeviceNames();
            // Uses the first camera the enumerator lists and captures 640×480 at 24 fps. With no
            // camera, videoTrack stays null and only audio is sent.
            if (names != null && names.length > 0) {
                capturer = enumerator.createCapturer(names[0], null);
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                videoSource = factory.createVideoSource(capturer.isScreencast());
                capturer.initialize(surfaceHelper, this, videoSource.getCapturerObserver());
                capturer.startCapture(640, 480, 24);
                videoTrack = factory.createVideoTrack("video0", videoSource);
                videoTrack.addSink(localRenderer);
            }

            // Mesh 模式：每个远端独立 PeerConnection；同时建立 SFU 连接
            iceList = parseIce(iceJson);
            // Tracks are added before any offer exists, so the offer made on join-ok already
            // carries audio and video, both in stream0.
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceList);
            pc = factory.createPeerConnection(cfg, new PcObserver());
            if (audioTrack != null) pc.addTrack(audioTrack, java.util.Collections.singletonList("stream0"));
            if (videoTrack != null) pc.addTrack(videoTrack, java.util.Collections.singletonList("stream0"));

            // onOpen sends join for the SFU and then mesh-join for direct peers, both with the SFU
            // token. Each message is then routed through handleSignal.
            ws = new WsClient(); ws.connect(sfuUrl, new WsClient.Listener() {
                @Override public void onOpen(){
                    try { JSONObject j = new JSONObject(); j.put("type","join"); j.put("meetingId", meetingId); j.put("token", sfuToken); ws.send(j.toString());
                          JSONObject mj = new JSONObject(); mj.put("type","mesh-join"); mj.put("meetingId", meetingId); mj.put("token", sfuToken); ws.send(mj.toString());
                          // The token is kept as this client's own id so that handleSignal can
                          // skip it in mesh-peers.
                          myUid = sfuToken;
                          runOnUiThread(new Runnable(){ public void run(){ statusTv.setText("已连接"); } }); }
                    catch (Exception ignore) {}
                }
                @Override public void onText(String text){ handleSignal(text); }
                @Override public void onClose(){ runOnUiThread(new Runnable(){ public void run(){ statusTv.setText("已断开"); } }); }
                @Override public void onError(final String e){ runOnUiThread(new Runnable(){ public void run(){ statusTv.setText("❌ " + e); } }); }
            });
            // Reached only when every step above succeeded. Any exception leaves started false,
            // resets starting and shows the error.
            started = true;
        } catch (Exception e){ starting = false; statusTv.setText("❌ 初始化失败：" + e.getMessage()); }
    }

    /**
     * Dispatches one signaling message by its type field. join-ok starts an SFU offer. answer, ice
     * and offer complete SFU negotiation. The mesh-* types manage direct peers. Membership changes
     * reload info. Malformed JSON and errors are swallowed.
     */
    private void handleSignal(String text){
        try {
            JSONObject m = new JSONObject(text); String type = m.optString("type");
            if ("join-ok".equals(type)) {
                MediaConstraints mc = new MediaConstraints();
                pc.createOffer(new SdpObserver() {
                    // The local description is set before the offer is sent, so ICE gathering
                    // starts and candidates flow out through PcObserver as ice messages.
                    public void onCreateSuccess(SessionDescription d){ pc.setLocalDescription(new SimpleSdp(), d);
                        try { JSONObject s = new JSONObject(); s.put("type","offer"); s.put("sdp", d.description); ws.send(s.toString()); } catch(Exception x){} }
                    public void onSetSuccess(){} public void onCreateFailure(String s){} public void onSetFailure(String s){}
                }, mc);
            } else if ("answer".equals(type)) {
                // An empty sdp is ignored. Otherwise the SFU's answer completes the offer sent on
                // join-ok.
                String sdp = m.optString("sdp", ""); if (sdp.length()>0) pc.setRemoteDescription(new SimpleSdp(), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            } else if ("ice".equals(type)) {
                JSONObject c = m.optJSONObject("candidate");
                // Missing fields default to mid "0", index 0 and an empty candidate string.
                if (c != null) pc.addIceCandidate(new IceCandidate(c.optString("sdpMid","0"), c.optInt("sdpMLineIndex",0), c.optString("candidate","")));
            } else if ("offer".equals(type)) {
                // 服务端发 offer 给本端，接受后回 answer
                String sdp = m.optString("sdp", "");
                if (sdp.length()>0) {
                    // The remote offer is applied first, then the answer is created. The answer is
                    // set locally and then sent back as an answer message.
                    pc.setRemoteDescription(new SimpleSdp(), new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    pc.createAnswer(new SdpObserver() {
                        public void onCreateSuccess(SessionDescription d){ pc.setLocalDescription(new SimpleSdp(), d);
                            try { JSONObject s = new JSONObject(); s.put("type","answer"); s.put("sdp", d.description); ws.send(s.toString()); } catch(Exception x){} }
                        public void onSetSuccess(){} public void onCreateFailure(String s){} public void onSetFailure(String s){}
                    }, new MediaConstraints());
                }
            } else if ("mesh-peers".equals(type)) {
                // 进房后已有的远端 peer，逐个建立连接（主动 offer）
                org.json.JSONArray pa = m.optJSONArray("peers");
                // Starts an offering connection to each listed peer, skipping empty ids and this
                // client's own id.
                if (pa!=null) for (int i=0;i<pa.length();i++){ String pid=pa.optString(i); if (pid.length()>0 && !pid.equals(myUid)) meshEnsurePeer(pid, true); }
            } else if ("mesh-peer-left".equals(type)) {
                // Removes the peer from both maps under the lock, then closes its connection
                // outside the lock.
                String pid = m.optString("peerId"); PeerConnection pp; synchronized (meshPcs) { pp = meshPcs.remove(pid); if (pp!=null) meshPeerOf.remove(pp); } if (pp!=null){ try{pp.close();}catch(Throwable ig){} }
                // The renderer is detached, dropped from remoteRenderers and released on the UI
                // thread, where the view tree may change.
                runOnUiThread(() -> { SurfaceViewRenderer rr = meshRenderers.remove(pid); if (rr != null) { remoteRow.removeView(rr); remoteRenderers.remove(rr); rr.release(); } });
            } else if ("mesh-signal".equals(type)) {
                // mesh 信令（offer/answer/candidate）
                String from = m.optString("from"); JSONObject data = m.optJSONObject("data"); handleMeshData(from, data);
            } else if ("peer-joined".equals(type) || "peer-left".equals(type)) {
                // The participant list is reloaded from the server rather than edited from the
                // message.
                loadInfo();      // 成员变动→刷新头像
            } else if ("join-error".equals(type)) {
                runOnUiThread(new Runnable(){ public void run(){ statusTv.setText("❌ " + m.optString("error","加入失败")); } });
            }
        } catch (Exception ignore) {}
    }

    /**
     * Mutes by disabling the audio track. The track stays attached to every connection, so
     * unmuting needs no renegotiation.
     */
    private void toggleMic(){ micOn = !micOn; if (audioTrack != null) audioTrack.setEnabled(micOn); micBtn.setText(micOn ? "🎙 静音" : "🔇 取消静音"); }
    /**
     * Disables the video track and hides the local preview. Remote peers stay connected but
     * receive no frames.
     */
    private void toggleCam(){ camOn = !camOn; if (videoTrack != null) videoTrack.setEnabled(camOn); localRenderer.setVisibility(camOn ? View.VISIBLE : View.GONE); camBtn.setText(camOn ? "📷 关摄像头" : "📷 开摄像头"); }
    /**
     * Switches between cameras with no completion handler, and errors are ignored. It does nothing
     * before a capturer exists.
     */
    private void switchCam(){ try { if (capturer != null) capturer.switchCamera(null); } catch (Throwable ig) {} }

    // ---- Mesh 直连 ----
    private PeerConnection meshGet(String id){ synchronized (meshPcs) { return meshPcs.get(id); } }
    private void meshEnsurePeer(final String peerId, boolean offer){
        // Safe to call more than once for a peer id. A repeated mesh-peers entry, or an offer from
        // a peer that is already known, reuses the existing connection instead of building
        // another. offer is false when the peer's own offer is about to be answered.
        if (peerId==null||peerId.length()==0 || meshGet(peerId) != null) return;
        try {
            // Mesh connections are skipped until initRtcAndConnect has created the factory.
            if (factory==null) return;
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceList);
            PeerConnection peer = factory.createPeerConnection(cfg, new MeshObserver(peerId));
            if (peer==null) return;
            // The peer is registered before createOffer, so that the offer callback's meshGet
            // lookup finds it.
            synchronized (meshPcs) { meshPcs.put(peerId, peer); meshPeerOf.put(peer, peerId); }
            // The same local tracks used for the SFU connection are added to each mesh connection.
            if (audioTrack!=null) peer.addTrack(audioTrack, java.util.Collections.singletonList("stream0"));
            if (videoTrack!=null) peer.addTrack(videoTrack, java.util.Collections.singletonList("stream0"));
            // The callback looks the peer up again and stops if the peer left in the meantime, so
            // no offer goes out for a closed connection.
            if (offer) peer.createOffer(new SdpObserver(){ public void onCreateSuccess(SessionDescription d){ PeerConnection p=meshGet(peerId); if(p==null) return; p.setLocalDescription(new SimpleSdp(), d); meshSendSdp(peerId, "offer", d.description); } public void onSetSuccess(){} public void onCreateFailure(String e){} public void onSetFailure(String e){} }, new MediaConstraints());
        } catch (Throwable ig) {}
    }
    /**
     * A remote offer creates the connection without an own offer, applies the offer and sends back
     * an answer. An answer is applied to the known connection. Candidates are applied only to a
     * known peer and are otherwise dropped. Messages without a sender or data are ignored.
     */
    private void handleMeshData(final String from, JSONObject data){
        if (from==null||from.length()==0||data==null) return;
        JSONObject sdp = data.optJSONObject("sdp"); JSONObject cand = data.optJSONObject("candidate");
        if (sdp != null) { String type = sdp.optString("type"); String sdpStr = sdp.optString("sdp");
            if (sdpStr.length()>0) { meshEnsurePeer(from, !"offer".equals(type)); PeerConnection p = meshGet(from); if (p != null) {
                SessionDescription.Type t = "offer".equals(type) ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
                p.setRemoteDescription(new SimpleSdp(), new SessionDescription(t, sdpStr));
                if ("offer".equals(type)) p.createAnswer(new SdpObserver(){ public void onCreateSuccess(SessionDescription d){ PeerConnection q=meshGet(from); if(q==null) return; q.setLocalDescription(new SimpleSdp(), d); meshSendSdp(from, "answer", d.description); } public void onSetSuccess(){} public void onCreateFailure(String e){} public void onSetFailure(String e){} }, new MediaConstraints());
            } }
        }
        if (cand != null) { PeerConnection p = meshGet(from); if (p != null) try { p.addIceCandidate(new IceCandidate(cand.optString("sdpMid","0"), cand.optInt("sdpMLineIndex",0), cand.optString("candidate",""))); } catch(Throwable ig) {} }
    }
    /**
     * Wraps a description as {type:mesh-signal, to, data:{sdp:{type,sdp}}}, the same shape
     * handleMeshData reads on the other side.
     */
    private void meshSendSdp(String to, String t, String sdp){
        try { JSONObject m = new JSONObject(); m.put("type","mesh-signal"); m.put("to",to); JSONObject data=new JSONObject(); JSONObject s=new JSONObject(); s.put("type",t); s.put("sdp",sdp); data.put("sdp",s); m.put("data",data); if (ws!=null) ws.send(m.toString()); } catch(Exception ig) {}
    }
    /**
     * Wraps a candidate as data.candidate with candidate, sdpMid and sdpMLineIndex, the keys
     * handleMeshData reads back.
     */
    private void meshSendCandidate(String to, IceCandidate c){
        try { JSONObject m = new JSONObject(); m.put("type","mesh-signal"); m.put("to",to); JSONObject data=new JSONObject(); JSONObject cc=new JSONObject(); cc.put("candidate",c.sdp); cc.put("sdpMid",c.sdpMid); cc.put("sdpMLineIndex",c.sdpMLineIndex); data.put("candidate",cc); m.put("data",data); if (ws!=null) ws.send(m.toString()); } catch(Exception ig) {}
    }

    // 点击远端画面全屏放大
    private void enlargeVideo(final VideoTrack vt){
        try {
            final SurfaceViewRenderer full = new SurfaceViewRenderer(this);
            full.init(eglBase.getEglBaseContext(), null);
            vt.addSink(full);
            final Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            d.setContentView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            full.setOnClickListener(x -> { try { vt.removeSink(full); } catch (Throwable ig) {} d.dismiss(); });
            d.setOnDismissListener(x -> { try { vt.removeSink(full); } catch (Throwable ig) {} full.release(); });
            d.show();
        } catch (Throwable t) { MeetingUi.toast(this, "无法放大"); }
    }

    /**
     * Guards recordLeave so that leave() followed by onDestroy sends the leave request only once.
     */
    private boolean left = false;
    /** 离开时通知服务端（只发一次）。在 leave/destroy 中调用。 */
    private void recordLeave(){
        if (left) return; left = true;
        // The response is ignored, and the request thread runs even when the activity has already
        // finished.
        try { post("/api/meeting/leave", body("meetingId", meetingId), d -> { /* ignore */ }); } catch (Throwable ig) {}
    }
    /**
     * Notifies the server, tells the signaling server it is closing, closes the socket, the SFU
     * connection and the camera capture, then finishes. finish() then triggers onDestroy, which
     * does the full disposal.
     */
    private void leave(){
        recordLeave();
        try { if (ws != null) { ws.send("{\"type\":\"close\"}"); ws.close(); } } catch(Exception ig) {}
        try { if (pc != null) pc.close(); } catch(Exception ig) {}
        try { if (capturer != null) capturer.stopCapture(); } catch(Exception ig) {}
        finish();
    }

    /**
     * Starts the meeting only once, only with a non-empty id and only when no start is in
     * progress. The editor-action listener is set again on each resume, so any keyboard action key
     * sends the input.
     */
    @Override protected void onResume(){
        super.onResume();
        if (!started && !starting && meetingId != null && meetingId.length() > 0) { starting = true; resolveAndStart(); startPolling(); }
        if (input != null) input.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            public boolean onEditorAction(android.widget.TextView v, int a, android.view.KeyEvent e){ sendText(); return true; }
        });
    }
    /**
     * Back behaves like the leave button, notifying the server and tearing down instead of only
     * closing the screen.
     */
    @Override public void onBackPressed(){ leave(); }
    /**
     * Stops polling first so that no refresh posts into a dying activity. Connections are closed
     * before their tracks and sources are disposed, and the factory and EGL context are released
     * last because the other objects were created from them.
     */
    @Override protected void onDestroy(){
        stopPolling(); recordLeave();
        try { if (ws != null) ws.close(); } catch(Exception ig) {}
        try { if (pc != null) pc.close(); } catch(Exception ig) {}
        try { if (pc != null) pc.dispose(); } catch(Throwable ig) {}
        pc = null;
        // Mesh connections are copied and the maps cleared under the lock. They are closed and
        // disposed outside it.
        List<PeerConnection> meshList; synchronized (meshPcs) { meshList = new ArrayList<>(meshPcs.values()); meshPcs.clear(); meshPeerOf.clear(); }
        for (PeerConnection pm : meshList) { try { pm.close(); pm.dispose(); } catch(Throwable ig) {} }
        try { if (capturer != null) capturer.stopCapture(); } catch(Exception ig) {}
        try { if (capturer != null) capturer.dispose(); } catch(Throwable ig) {}
        try { if (videoTrack != null) videoTrack.dispose(); } catch(Throwable ig) {}
        try { if (audioTrack != null) audioTrack.dispose(); } catch(Throwable ig) {}
        try { if (videoSource != null) videoSource.dispose(); } catch(Throwable ig) {}
        try { if (audioSource != null) audioSource.dispose(); } catch(Throwable ig) {}
        try { if (surfaceHelper != null) surfaceHelper.dispose(); } catch(Throwable ig) {}
        try { if (player != null) player.release(); } catch(Throwable ig) {}
        player = null;
        try { for (SurfaceViewRenderer r : remoteRenderers) r.release(); } catch(Throwable ig) {}
        try { if (localRenderer != null) localRenderer.release(); } catch(Throwable ig) {}
        try { if (factory != null) factory.dispose(); } catch(Throwable ig) {}
        try { if (eglBase != null) eglBase.release(); } catch(Throwable ig) {}
        super.onDestroy();
    }

    /**
     * Does-nothing SDP observer for set-description calls. Failures go unreported.
     */
    class SimpleSdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d){}
        @Override public void onSetSuccess(){}
        @Override public void onCreateFailure(String s){}
        @Override public void onSetFailure(String s){} }
    /**
     * Observer of the SFU connection. Local ICE candidates are sent as ice messages, and each
     * incoming remote video track gets a new tile in remoteRow.
     */
    class PcObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState s){}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){}
        @Override public void onIceConnectionReceivingChange(boolean b){}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s){}
        @Override public void onIceCandidate(IceCandidate c){
            try { JSONObject m = new JSONObject(); m.put("type","ice"); JSONObject cc = new JSONObject();
                cc.put("candidate", c.sdp); cc.put("sdpMid", c.sdpMid); cc.put("sdpMLineIndex", c.sdpMLineIndex);
                m.put("candidate", cc); if (ws != null) ws.send(m.toString()); } catch (Exception e) {} }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c){}
        @Override public void onAddStream(MediaStream s){}
        @Override public void onRemoveStream(MediaStream s){}
        @Override public void onDataChannel(DataChannel d){}
        @Override public void onRenegotiationNeeded(){}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s){
            try { final MediaStreamTrack t = r.track();
                if (t instanceof VideoTrack) { final SurfaceViewRenderer rd = new SurfaceViewRenderer(NativeMeetingActivity.this);
                    // Renderer setup and view changes are posted to the UI thread, while the sink
                    // is attached right after posting.
                    runOnUiThread(new Runnable(){ public void run(){ rd.init(eglBase.getEglBaseContext(), null); remoteRow.addView(rd, new LinearLayout.LayoutParams(dp(56), dp(74))); remoteRenderers.add(rd); } });
                    ((VideoTrack)t).addSink(rd); }
                receivers.add(r);
            } catch (Throwable ignore) {} }
    }

    // Mesh 对端 PeerConnection 观察者：绑定对端 peerId，回传 candidate 经 mesh-signal
    class MeshObserver implements PeerConnection.Observer {
        private final String peerId; MeshObserver(String pid){ peerId=pid; }
        @Override public void onSignalingChange(PeerConnection.SignalingState s){}
        /**
         * Connected and completed both show the connected status, while later drops do not change
         * the text.
         */
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){ if (s==PeerConnection.IceConnectionState.CONNECTED||s==PeerConnection.IceConnectionState.COMPLETED) runOnUiThread(new Runnable(){ public void run(){ statusTv.setText("语音已连接"); } }); }
        @Override public void onIceConnectionReceivingChange(boolean b){}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s){}
        /**
         * Each local candidate is sent as mesh-signal to the peer this observer belongs to.
         */
        @Override public void onIceCandidate(IceCandidate c){ meshSendCandidate(peerId, c); }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c){}
        @Override public void onAddStream(MediaStream s){}
        @Override public void onRemoveStream(MediaStream s){}
        @Override public void onDataChannel(DataChannel d){}
        @Override public void onRenegotiationNeeded(){}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s){
            try { final MediaStreamTrack t = r.track();
                if (t instanceof VideoTrack) { final SurfaceViewRenderer rd = new SurfaceViewRenderer(NativeMeetingActivity.this);
                    final org.webrtc.VideoTrack vt = (org.webrtc.VideoTrack)t;
                    // The tile is also stored under the peer id, so mesh-peer-left can remove it.
                    // Tapping it opens the full-screen view of the same track.
                    runOnUiThread(new Runnable(){ public void run(){ rd.init(eglBase.getEglBaseContext(), null); remoteRow.addView(rd, new LinearLayout.LayoutParams(dp(56), dp(74))); remoteRenderers.add(rd); meshRenderers.put(peerId, rd);
                        rd.setOnClickListener(new android.view.View.OnClickListener(){ @Override public void onClick(android.view.View vv){ enlargeVideo(vt); } });
                    } });
                    vt.addSink(rd); }
                receivers.add(r);
            } catch (Throwable ignore) {} }
    }
}
