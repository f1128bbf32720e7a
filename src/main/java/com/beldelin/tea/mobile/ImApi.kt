/*
 * Exposes the app's server API as one singleton of suspend functions. Most public functions run a
 * blocking companion …Call function inside withContext(Dispatchers.IO) and pass back its
 * JSONObject; unread returns an Int and groupAnnouncement returns a String. This lets callers
 * invoke them from the main thread. Other functions first build a JSONObject body on the caller's
 * own dispatcher, then hand it, with a path, to the private famPost or cityPost helpers, which
 * make the IO hop. spaceAbsUrl and amapStaticmapUrl only build strings and send nothing. The
 * object holds shared state: one HTTP client, a JSON media type and two mutable nullable fields.
 */
package com.beldelin.tea.mobile

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

// 协程版 HTTP 接口（Dispatchers.IO 切线程）。Bearer 鉴权用 auth()。
object ImApi {
    /**
     * It is mutable and nullable, so it stays null until some code in the module assigns it, and
     * every reader must handle the null case. Being internal, it can be read and replaced anywhere
     * in the module without going through a setter.
     */
    internal var longClient: OkHttpClient? = null
    @JvmField var paypassTmp: String? = null
    /**
     * Built once, when the object is first touched, and then shared by all users of this property.
     * Connecting and reading each wait at most 20 seconds before OkHttp fails the call with an
     * exception. Write and overall call timeouts are left at the builder's defaults.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for JSON request bodies, parsed once when the object initializes. toMediaType
     * throws on a malformed string, so a broken value here would fail the first use of ImApi
     * rather than a single request.
     */
    internal val json: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Wraps a token as a single-entry header map. For example, token abc gives the header
     * Authorization with value "Bearer abc". The token goes in unchanged, with no trimming or
     * encoding.
     */
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * Every plain wrapper in this object follows this pattern. withContext suspends the caller,
     * runs the blocking call on the IO thread pool, and resumes the caller with its value. Any
     * exception thrown by the call is rethrown to the caller.
     */
    suspend fun imToken(t: String): JSONObject = withContext(Dispatchers.IO) { imTokenCall(t) }

    /**
     * Same IO hop as imToken. The JSONObject returned is exactly what meCall produced, with no
     * reshaping or error checks here.
     */
    suspend fun me(t: String): JSONObject = withContext(Dispatchers.IO) { meCall(t) }

    /** 修改昵称。 */
    suspend fun profileUpdate(t: String, nickname: String): JSONObject =
        withContext(Dispatchers.IO) { profileUpdateCall(t, nickname) }

    /** 修改密码。 */
    suspend fun resetPassword(t: String, oldPassword: String, newPassword: String): JSONObject =
        withContext(Dispatchers.IO) { resetPasswordCall(t, oldPassword, newPassword) }

    /** IM 翻译。 */
    suspend fun imTranslate(t: String, text: String, srcLang: String, tgtLang: String): JSONObject =
        withContext(Dispatchers.IO) { imTranslateCall(t, text, srcLang, tgtLang) }

    /** 我的资料。 */
    suspend fun settingsProfile(t: String): JSONObject =
        withContext(Dispatchers.IO) { settingsProfileCall(t) }

    /** 保存我的资料。b 为各字段 JSON。 */
    suspend fun settingsProfileSave(t: String, b: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { settingsProfileSaveCall(b, t) }

    /** 安全设置（realName/idHash）。*/
    suspend fun settingsSecurity(t: String, realName: String, idHash: String): JSONObject =
        withContext(Dispatchers.IO) { settingsSecurityCall(t, realName, idHash) }

    /** 设置开关真值。 */
    suspend fun settingsGet(t: String): JSONObject =
        withContext(Dispatchers.IO) { settingsGetCall(t) }

    /** TEA 钱包余额。 */
    suspend fun teaWallet(t: String): JSONObject =
        withContext(Dispatchers.IO) { teaWalletCall(t) }

    /** TEA 转账，tokenType 为币种。 */
    suspend fun teaTransfer(t: String, toUid: String, tokenType: String, amount: Double, remark: String): JSONObject =
        withContext(Dispatchers.IO) { teaTransferCall(t, toUid, tokenType, amount, remark) }

    /** QQ 移动端授权 */
    suspend fun qqAuthorizeMobile(): JSONObject = withContext(Dispatchers.IO) { qqAuthorizeMobileCall() }

    /** PC 端 QQ 扫码登录结果 */
    suspend fun qqDesktopResult(state: String): JSONObject = withContext(Dispatchers.IO) { qqDesktopResultCall(state) }

    /** QQ OAuth 配置 */
    suspend fun qqConfig(): JSONObject = withContext(Dispatchers.IO) { qqConfigCall() }

    /** 关注与粉丝统计。*/
    suspend fun followStats(t: String): JSONObject =
        withContext(Dispatchers.IO) { followStatsCall(t) }

    /** 关注/粉丝列表，type 选列表种类。 */
    suspend fun followList(t: String, type: String): JSONObject =
        withContext(Dispatchers.IO) { followListCall(type, t) }

    /** 关注。 */
    suspend fun followTarget(t: String, targetId: String): JSONObject =
        withContext(Dispatchers.IO) { followTargetCall(targetId, t) }

    /** 取消关注。 */
    suspend fun unfollowTarget(t: String, targetId: String): JSONObject =
        withContext(Dispatchers.IO) { unfollowTargetCall(targetId, t) }

    /** 用户资料卡。*/
    suspend fun userCard(t: String?, userId: String): JSONObject =
        withContext(Dispatchers.IO) { userCardCall(t, userId) }

    /** 上传头像。 */
    suspend fun uploadAvatar(t: String, bytes: ByteArray, filename: String, mime: String): JSONObject =
        withContext(Dispatchers.IO) { uploadAvatarCall(t, bytes, filename, mime) }

    /** 删除头像。 */
    suspend fun avatarRemove(t: String): JSONObject =
        withContext(Dispatchers.IO) { avatarRemoveCall(t) }

    // ---------- 个人空间 ----------
    /** 列表。*/
    suspend fun spaceList(t: String, tab: String): JSONObject =
        withContext(Dispatchers.IO) { spaceListCall(t, tab) }
    /** 上传。 */
    suspend fun spaceUpload(t: String, tab: String, file: RequestBody, filename: String): JSONObject =
        withContext(Dispatchers.IO) { spaceUploadCall(t, tab, file, filename) }

    /** 删除。 */
    suspend fun spaceDelete(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { spaceDeleteCall(t, id) }
    /** 把空间条目相对地址转成带 token 的绝对地址。 */
    fun spaceAbsUrl(rawUrl: String, token: String): String {
        val s = if (rawUrl.startsWith("http")) rawUrl else "https://api.host.example" + rawUrl
        // The separator depends on whether a ? appears anywhere in the string. For example,
        // /f?id=3 gets &token=…, while /a.jpg gets ?token=…. This keeps an existing query string
        // intact.
        val sep = if (s.contains("?")) "&" else "?"
        // URLEncoder applies form encoding, so a space becomes + and / becomes %2F; for example,
        // token a b/c yields token=a+b%2Fc. A token parameter already present in rawUrl is not
        // removed, so the result would then carry two.
        return s + sep + "token=" + URLEncoder.encode(token, "UTF-8")
    }

    /** 钱包余额汇总。*/
    suspend fun walletBalance(t: String): JSONObject =
        withContext(Dispatchers.IO) { walletBalanceCall(t) }
    /** 游戏币信息。*/
    suspend fun goldCoins(t: String): JSONObject =
        withContext(Dispatchers.IO) { goldCoinsCall(t) }
    /** 元宝信息。*/
    suspend fun diamonds(t: String): JSONObject =
        withContext(Dispatchers.IO) { diamondsCall(t) }
    /** 已收礼物。*/
    suspend fun giftsReceived(t: String): JSONObject =
        withContext(Dispatchers.IO) { giftsReceivedCall(t) }
    /** 绑定账户。*/
    suspend fun walletBindAccount(t: String): JSONObject =
        withContext(Dispatchers.IO) { walletBindAccountCall(t) }
    /** 保存收款账户。 */
    suspend fun walletBindAccountSave(t: String, type: String, name: String, no: String, qrUrl: String): JSONObject =
        withContext(Dispatchers.IO) { walletBindAccountSaveCall(t, type, name, no, qrUrl) }
    /** 提现。 */
    suspend fun walletWithdraw(t: String, diamonds: Double): JSONObject =
        withContext(Dispatchers.IO) { walletWithdrawCall(t, diamonds) }
    /** 兑换游戏币。 */
    suspend fun goldCoinsExchange(t: String, diamonds: Int): JSONObject =
        withContext(Dispatchers.IO) { goldCoinsExchangeCall(t, diamonds) }

    /** 我的战队。 */
    suspend fun userTeam(t: String): JSONObject =
        withContext(Dispatchers.IO) { userTeamCall(t) }

    // ---------- 我的发布 + 贡献积分 ----------
    /** 我的广播。 */
    suspend fun postsMine(t: String): JSONObject =
        withContext(Dispatchers.IO) { postsMineCall(t) }
    /** 删除我的广播。 */
    suspend fun postDeleteMine(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { postDeleteMineCall(t, id) }
    /** 删除我的城市动态。 */
    suspend fun cityPostDeleteMine(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { cityPostDeleteMineCall(id, t) }
    /** 我的贡献积分明细。 */
    suspend fun creditsLogs(t: String): JSONObject =
        withContext(Dispatchers.IO) { creditsLogsCall(t) }

    // ---------- 签到 ----------
    /** 签到状态。*/
    suspend fun checkinStatus(t: String): JSONObject =
        withContext(Dispatchers.IO) { checkinStatusCall(t) }
    /** 签到。*/
    suspend fun checkinSign(t: String): JSONObject =
        withContext(Dispatchers.IO) { checkinSignCall(t) }
    /** 补签。*/
    suspend fun checkinMakeup(t: String): JSONObject =
        withContext(Dispatchers.IO) { checkinMakeupCall(t) }

    // ---------- 问答 ----------
    /** 今日问答。*/
    suspend fun quizToday(t: String): JSONObject =
        withContext(Dispatchers.IO) { quizTodayCall(t) }
    /** 押注。*/
    suspend fun quizBet(t: String, quizId: String, option: Int, amount: Int): JSONObject =
        withContext(Dispatchers.IO) { quizBetCall(t, quizId, option, amount) }

    // ---------- 金币排行榜 ----------
    /** 排行榜（前 limit 名）。*/
    suspend fun leaderboard(t: String, limit: Int = 20): JSONObject =
        withContext(Dispatchers.IO) { leaderboardCall(t, limit) }

    // ---------- 金币/元宝互兑 ----------
    /** 兑换配置。*/
    suspend fun exchangeConfig(t: String): JSONObject =
        withContext(Dispatchers.IO) { exchangeConfigCall(t) }
    /** 兑换汇率。*/
    suspend fun exchangeRate(t: String): JSONObject =
        withContext(Dispatchers.IO) { exchangeRateCall(t) }
    /** 执行兑换，direction 为兑换方向。*/
    suspend fun exchangeDo(t: String, direction: String, amount: Int): JSONObject =
        withContext(Dispatchers.IO) { exchangeDoCall(t, direction, amount) }

    // ---------- 省市区 + 支付密码 ----------
    /** 下级地区列表，parentCode 空=顶级。 */
    suspend fun regions(parentCode: String = ""): JSONObject =
        withContext(Dispatchers.IO) { regionsCall(parentCode) }
    /** 支付密码状态。 */
    suspend fun paypassStatus(t: String): JSONObject =
        withContext(Dispatchers.IO) { paypassStatusCall(t) }
    /** 设置支付密码。 */
    suspend fun paypassSet(t: String, pass: String, oldPass: String?): JSONObject =
        withContext(Dispatchers.IO) { paypassSetCall(t, pass, oldPass) }
    /** 校验支付密码。 */
    suspend fun paypassVerify(t: String, pass: String): JSONObject =
        withContext(Dispatchers.IO) { paypassVerifyCall(t, pass) }

    // ---------- 银行 ----------
    /** 银行状态。*/
    suspend fun bankStatus(t: String): JSONObject =
        withContext(Dispatchers.IO) { bankStatusCall(t) }
    /** 质押借款。*/
    suspend fun bankLoan(t: String, pledgeChapiao: Int, days: Int): JSONObject =
        withContext(Dispatchers.IO) { bankLoanCall(t, pledgeChapiao, days) }
    /** 存款。*/
    suspend fun bankDeposit(t: String, amount: Int, days: Int): JSONObject =
        withContext(Dispatchers.IO) { bankDepositCall(t, amount, days) }
    /** 取出存款。*/
    suspend fun bankDepositWithdraw(t: String, depositId: String): JSONObject =
        withContext(Dispatchers.IO) { bankDepositWithdrawCall(t, depositId) }
    /** 还款。*/
    suspend fun bankRepay(t: String, loanId: String): JSONObject =
        withContext(Dispatchers.IO) { bankRepayCall(t, loanId) }

    // ---------- AI 模型设置 ----------
    /** 模型配置。*/
    suspend fun llmConfig(t: String): JSONObject =
        withContext(Dispatchers.IO) { llmConfigCall(t) }
    /** 保存模型配置。*/
    suspend fun llmSave(t: String, provider: String, model: String, baseUrl: String, apiKey: String): JSONObject =
        withContext(Dispatchers.IO) { llmSaveCall(t, provider, model, baseUrl, apiKey) }
    /** 对话测试。*/
    suspend fun llmChat(t: String): JSONObject =
        withContext(Dispatchers.IO) { llmChatCall(t) }
    /** 自定义消息对话。*/
    suspend fun llmChatCustom(t: String, messages: JSONArray): JSONObject =
        withContext(Dispatchers.IO) { llmChatCustomCall(t, messages) }

    // ---------- AI 分身 ----------
    /** 分身状态。*/
    suspend fun avatarStatus(t: String): JSONObject =
        withContext(Dispatchers.IO) { avatarStatusCall(t) }
    /** 保存分身。*/
    suspend fun avatarSave(t: String, name: String, personality: String, knowledge: String, moduleSliders: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { avatarSaveCall(t, name, personality, knowledge, moduleSliders) }
    /** 保存分身设置。*/
    suspend fun avatarSettingsSave(t: String, name: String, personality: String, knowledge: String, moduleSliders: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { avatarSettingsSaveCall(t, name, personality, knowledge, moduleSliders) }
    /** 分身回复。*/
    suspend fun avatarReply(t: String, msg: String): JSONObject =
        withContext(Dispatchers.IO) { avatarReplyCall(t, msg) }
    /** 分身代聊一轮。*/
    suspend fun avatarSweep(t: String): JSONObject =
        withContext(Dispatchers.IO) { avatarSweepCall(t) }
    /** 生成剧本。*/
    suspend fun avatarScripts(t: String, content: String, mode: String): JSONObject =
        withContext(Dispatchers.IO) { avatarScriptsCall(t, content, mode) }
    /**
     * Shared by the family builders, myMusicWorks and postJson. The caller builds the body on its
     * own dispatcher, and only the request itself runs on IO. famPostCall takes token, path and
     * body, in that order.
     */
    private suspend fun famPost(t: String, path: String, b: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { famPostCall(t, path, b) }
    /**
     * Every city, parliament, election, biz, room and post-action builder goes through here.
     * cityPostCall takes path, body and token, an order different from famPostCall. Because path
     * and token are both Strings, swapping them still compiles, so take care when moving a route
     * between the two helpers.
     */
    private suspend fun cityPost(t: String, path: String, b: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { cityPostCall(path, b, t) }

    // ---------- 存储中心：状态/归档/助记词/恢复/重置 ----------
    /** 存储状态。*/
    suspend fun storageStatus(t: String): JSONObject = withContext(Dispatchers.IO) { storageStatusCall(t) }
    /** 备份列表。*/
    suspend fun storageBackups(t: String): JSONObject = withContext(Dispatchers.IO) { storageBackupsCall(t) }
    /** 助记词。*/
    suspend fun storageMnemonic(t: String): JSONObject = withContext(Dispatchers.IO) { storageMnemonicCall(t) }
    /** 上传归档。*/
    suspend fun storageBackup(t: String): JSONObject = withContext(Dispatchers.IO) { storageBackupCall(t) }
    /** 用助记词恢复。*/
    suspend fun storageRestore(t: String, mnemonic: String): JSONObject = withContext(Dispatchers.IO) { storageRestoreCall(t, mnemonic) }
    /** 重置助记词。*/
    suspend fun storageMnemonicReset(t: String): JSONObject = withContext(Dispatchers.IO) { storageMnemonicResetCall(t) }

    // ---------- 身份层：绑定/登录/加密传输密钥 ----------
    /** 身份信息。*/
    suspend fun identityInfo(t: String): JSONObject = withContext(Dispatchers.IO) { identityInfoCall(t) }
    /** 取绑定挑战。*/
    suspend fun identityChallenge(t: String): JSONObject = withContext(Dispatchers.IO) { identityChallengeCall(t) }
    /** 绑定身份公钥。*/
    suspend fun identityBind(t: String, publicKey: String, challenge: String, signature: String): JSONObject =
        withContext(Dispatchers.IO) { identityBindCall(t, publicKey, challenge, signature) }
    /** 校验签名。*/
    suspend fun identityVerify(t: String, challenge: String, signature: String): JSONObject =
        withContext(Dispatchers.IO) { identityVerifyCall(t, challenge, signature) }
    /** 登记加密传输公钥。*/
    suspend fun identityKeyPut(t: String, encPublicKey: String): JSONObject =
        withContext(Dispatchers.IO) { identityKeyPutCall(t, encPublicKey) }
    /** 取加密传输公钥。*/
    suspend fun identityKeyGet(t: String): JSONObject =
        withContext(Dispatchers.IO) { identityKeyGetCall(t) }

    /** 钱包流水（最近 limit 条）。*/
    suspend fun walletTxs(t: String, limit: Int = 30): JSONObject =
        withContext(Dispatchers.IO) { walletTxsCall(t, limit) }

    /** 我的兑换单。 */
    suspend fun shopOrders(t: String): JSONObject =
        withContext(Dispatchers.IO) { shopOrdersCall(t) }

    /** 兑换单取兑换码。 */
    suspend fun shopOrderRedeem(t: String, orderId: String): JSONObject =
        withContext(Dispatchers.IO) { shopOrderRedeemCall(t, orderId) }

    /** 最新区块（limit 个）。 */
    suspend fun chainBlocks(t: String, limit: Int = 20): JSONObject =
        withContext(Dispatchers.IO) { chainBlocksCall(t, limit) }

    /** 链状态。 */
    suspend fun chainInfo(t: String): JSONObject =
        withContext(Dispatchers.IO) { chainInfoCall(t) }

    /** 版本检查。 */
    suspend fun versionCheck(): JSONObject =
        withContext(Dispatchers.IO) { versionCheckCall() }

    /** IP 归属地。 */
    suspend fun geoIp(t: String): JSONObject =
        withContext(Dispatchers.IO) { geoIpCall(t) }

    /** 行业资讯列表。*/
    suspend fun newsList(t: String, industry: String): JSONObject =
        withContext(Dispatchers.IO) { newsListCall(industry, t) }

    /** 抓取行业资讯。*/
    suspend fun newsFetch(t: String, industry: String): JSONObject =
        withContext(Dispatchers.IO) { newsFetchCall(industry, t) }

    // ---------- 茶友圈 · 动态 ----------
    /** 动态列表，scope 选范围。*/
    suspend fun teaPosts(t: String, scope: String): JSONObject =
        withContext(Dispatchers.IO) { teaPostsCall(scope, t) }

    /** 发布动态，images 空=纯文字。 */
    suspend fun teaPostPublish(t: String, text: String, images: List<String>, visibility: String, signature: String, publicKey: String): JSONObject =
        withContext(Dispatchers.IO) { teaPostPublishCall(t, text, visibility, images, signature, publicKey) }

    /** 点赞。*/
    suspend fun teaPostLike(t: String, postId: String): JSONObject =
        withContext(Dispatchers.IO) { teaPostLikeCall(postId, t) }

    /** 评论。*/
    suspend fun teaPostComment(t: String, postId: String, text: String): JSONObject =
        withContext(Dispatchers.IO) { teaPostCommentCall(t, postId, text) }

    /** 打赏金币。*/
    suspend fun teaPostTip(t: String, postId: String, amount: Int): JSONObject =
        withContext(Dispatchers.IO) { teaPostTipCall(t, postId, amount) }

    /** 删除动态。*/
    suspend fun teaPostDelete(t: String, postId: String): JSONObject =
        withContext(Dispatchers.IO) { teaPostDeleteCall(postId, t) }

    // ---------- 手机号登录 ----------
    /** 发送短信验证码。*/
    suspend fun smsSend(phone: String): JSONObject =
        withContext(Dispatchers.IO) { smsSendCall(phone) }

    // ---------- 邀请 ----------
    /** 邀请码信息。*/
    suspend fun inviteInfo(code: String): JSONObject =
        withContext(Dispatchers.IO) { inviteInfoCall(code) }
    /** 我的邀请人。*/
    suspend fun myInviter(t: String): JSONObject =
        withContext(Dispatchers.IO) { myInviterCall(t) }
    /** 手机号注册。*/
    suspend fun registerByPhone(phone: String, password: String, code: String, refCode: String): JSONObject =
        withContext(Dispatchers.IO) { registerByPhoneCall(phone, password, code, refCode) }

    /** QQ 原生账号绑定手机号。 */
    suspend fun qqNativeBind(openId: String, phone: String, code: String): JSONObject =
        withContext(Dispatchers.IO) { qqNativeBindCall(openId, phone, code) }

    // ---------- 家族谱系 ----------
    /** 家族群列表。*/
    suspend fun famGroups(t: String): JSONObject = withContext(Dispatchers.IO) { famGroupsCall(t) }
    /** 家族树。*/
    suspend fun famTree(t: String, groupId: String): JSONObject = withContext(Dispatchers.IO) { famTreeCall(t, groupId) }
    /** 家族动态。*/
    suspend fun famPosts(t: String, groupId: String): JSONObject = withContext(Dispatchers.IO) { famPostsCall(t, groupId) }
    /** 家族档案。*/
    suspend fun famArchives(t: String, groupId: String): JSONObject = withContext(Dispatchers.IO) { famArchivesCall(t, groupId) }
    /** 申请创建家族群 POST /api/tea/family/group/apply {groupName}。*/
    suspend fun famGroupApply(t: String, groupName: String): JSONObject {
        // The body holds the single key groupName. JSONObject.put replaces rather than appends, so
        // each key appears once even if written twice.
        val b = JSONObject().apply { put("groupName", groupName) }
        // The path has no host. This function adds none itself and relies entirely on famPost to
        // send it.
        return famPost(t, "/api/tea/family/group/apply", b)
    }
    /** 加入家族 POST /api/tea/family/member/join {groupId,generation,name}。*/
    suspend fun famMemberJoin(t: String, groupId: String, generation: Int, name: String): JSONObject {
        // generation is stored as a JSON number, so 3 serializes as "generation":3 and not as "3".
        // groupId and name stay strings.
        val b = JSONObject().apply { put("groupId", groupId); put("generation", generation); put("name", name) }
        // This /member/join route differs from famJoin's /join, which sends an invite code instead
        // of a generation and name.
        return famPost(t, "/api/tea/family/member/join", b)
    }
    /** 发布家族动态 POST /api/tea/family/posts {groupId,content}。*/
    suspend fun famNewPost(t: String, groupId: String, content: String): JSONObject {
        // Both fields are strings. groupId scopes the post, and content is sent exactly as given,
        // with no trimming or length check here.
        val b = JSONObject().apply { put("groupId", groupId); put("content", content) }
        return famPost(t, "/api/tea/family/posts", b)
    }
    /** 点赞 POST /api/tea/family/posts/like {postId}。*/
    suspend fun famLike(t: String, postId: String): JSONObject {
        // Family likes carry postId in the body. City likes, by contrast, put the id in the path,
        // as /api/city/post/<id>/like.
        val b = JSONObject().apply { put("postId", postId) }
        return famPost(t, "/api/tea/family/posts/like", b)
    }
    /** 评论 POST /api/tea/family/posts/comment {postId,text}。*/
    suspend fun famComment(t: String, postId: String, text: String): JSONObject {
        // Text goes into the body as given. org.json escapes quotes, backslashes and control
        // characters when it serializes the object.
        val b = JSONObject().apply { put("postId", postId); put("text", text) }
        return famPost(t, "/api/tea/family/posts/comment", b)
    }
    /** 加入档案 POST /api/tea/family/archive/add {groupId,type,title,content}。*/
    suspend fun famArchiveAdd(t: String, groupId: String, type: String, title: String, content: String): JSONObject {
        // type, title and content are all free strings here. No value of type is checked before
        // the request is sent.
        val b = JSONObject().apply { put("groupId", groupId); put("type", type); put("title", title); put("content", content) }
        return famPost(t, "/api/tea/family/archive/add", b)
    }
    // ---------- 城市中心 ----------
    /** 城市列表。*/
    suspend fun cityList(t: String): JSONObject = withContext(Dispatchers.IO) { cityListCall(t) }
    /** 城市分会聊天室。*/
    suspend fun cityRooms(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) { cityRoomsCall(cityId, t) }
    /** 城市动态流。*/
    suspend fun cityPosts(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) { cityPostsCall(cityId, t) }
    /** 编辑城市头图。*/
    suspend fun cityBanner(t: String, cityId: String, bannerUrl: String): JSONObject =
        withContext(Dispatchers.IO) { cityBannerCall(t, cityId, bannerUrl) }

    /** 重命名房间 POST /api/city/room/rename {roomId,name}。*/
    suspend fun roomRename(t: String, roomId: String, name: String): JSONObject {
        // Room rename goes through cityPost, not famPost, so it uses the city helper's argument
        // order and the /api/city routes.
        val b = JSONObject().apply { put("roomId", roomId); put("name", name) }
        return cityPost(t, "/api/city/room/rename", b)
    }
    // ---------- 议会 ----------
    /** 议会选举面板。*/
    suspend fun parlElection(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) {
        // Same IO hop, written as a block body. cityId comes before t in parlElectionCall's
        // parameters, the reverse of the public signature.
        parlElectionCall(cityId, t)
    }
    /** 代表竞选：POST /api/city/parliament/candidacy {cityId,title,content}。*/
    suspend fun parlCandidacy(t: String, cityId: String, title: String, content: String): JSONObject {
        // The body has the same cityId/title/content shape as parlPropose. The two calls differ
        // only in the route they post to.
        val b = JSONObject().apply { put("cityId", cityId); put("title", title); put("content", content) }
        return cityPost(t, "/api/city/parliament/candidacy", b)
    }
    /** 代表投票：POST /api/city/parliament/rep-vote {candidacyId,option}。*/
    suspend fun parlRepVote(t: String, candidacyId: String, option: String): JSONObject {
        // option is a free string. The candidacy is named in the body here, whereas proposal votes
        // and city ballots put their id in the path.
        val b = JSONObject().apply { put("candidacyId", candidacyId); put("option", option) }
        return cityPost(t, "/api/city/parliament/rep-vote", b)
    }
    /** 取消候选：POST /api/city/parliament/candidacy/cancel {candidacyId}。*/
    suspend fun parlCancelCandidacy(t: String, candidacyId: String): JSONObject {
        // Only candidacyId is sent. No cityId goes with it, so the candidacy id alone identifies
        // what to cancel.
        val b = JSONObject().apply { put("candidacyId", candidacyId) }
        return cityPost(t, "/api/city/parliament/candidacy/cancel", b)
    }


    /** 议会信息。*/
    suspend fun parlInfo(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) {
        // cityId precedes t in parlInfoCall's parameters, the reverse of this function's own
        // parameter order.
        parlInfoCall(cityId, t)
    }

    /** 议案列表。*/
    suspend fun parlProposals(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) {
        // Like parlInfo, this passes cityId first and the token second to the underlying call.
        parlProposalsCall(cityId, t)
    }
    /** 发起提案：POST /api/city/parliament/proposal {cityId,title,content}。*/
    suspend fun parlPropose(t: String, cityId: String, title: String, content: String): JSONObject {
        // The body is identical to parlCandidacy's. Only the route differs, so a wrong path here
        // would file a proposal as a candidacy with no local error.
        val b = JSONObject().apply { put("cityId", cityId); put("title", title); put("content", content) }
        return cityPost(t, "/api/city/parliament/proposal", b)
    }
    /** 议案投票：POST /api/city/parliament/proposal/<proposalId>/vote {option}。*/
    suspend fun parlProposalVote(t: String, proposalId: String, option: String): JSONObject {
        // The body carries only option. The proposal being voted on is chosen by the path, not the
        // body.
        val b = JSONObject().apply { put("option", option) }
        // proposalId is inserted verbatim, without URL encoding. For example, p42 gives
        // /api/city/parliament/proposal/p42/vote.
        return cityPost(t, "/api/city/parliament/proposal/$proposalId/vote", b)
    }
    /** 城市商铺。*/
    suspend fun cityShops(t: String, cityId: String): JSONObject = withContext(Dispatchers.IO) { cityShopsCall(cityId, t) }


    // ---------- 城市大厅 · 选举 ----------
    /** 选举状态。*/
    suspend fun elecStatus(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { elecStatusCall(cityId, t) }

    /** 选举动作 POST /api/city/election/<action>，body 为 cityId 加上 extra 的各字段。*/
    suspend fun election(t: String, cityId: String, action: String, extra: JSONObject = JSONObject()): JSONObject {
        // cityId is written first. If extra also holds a cityId key, the loop below replaces it
        // with extra's value.
        val b = JSONObject().apply { put("cityId", cityId) }
        // keys() walks extra's own top-level keys. The copy is shallow, so nested JSONObject or
        // JSONArray values end up shared between extra and b, not cloned.
        val keys = extra.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // opt returns the stored value as it is: a string, number, Boolean, nested JSON or
            // JSONObject.NULL. put stores it unchanged, so a JSONObject.NULL value keeps the key
            // with a JSON null.
            b.put(key, extra.opt(key))
        }
        // action is appended raw to the path. For example, action vote with extra
        // {candidateUid:u1} posts {cityId:c1, candidateUid:u1} to /api/city/election/vote. The
        // default extra is a new empty JSONObject on each call, so the body is then just cityId.
        return cityPost(t, "/api/city/election/$action", b)
    }

    // ---------- 城市大厅 · 管理权限 ----------
    /** 罢免管理员 POST /api/city/vote/remove-admin {cityId,targetAdminUid}。*/
    suspend fun removeAdmin(t: String, cityId: String, targetAdminUid: String): JSONObject {
        // The target is sent under the key targetAdminUid. adminSet, by contrast, names its target
        // targetUid.
        val b = JSONObject().apply { put("cityId", cityId); put("targetAdminUid", targetAdminUid) }
        return cityPost(t, "/api/city/vote/remove-admin", b)
    }

    // ---------- 城市大厅 · 投票 ----------
    /** 投票 POST /api/city/vote/<voteId>/ballot {option}。*/
    suspend fun ballot(t: String, voteId: String, option: String): JSONObject {
        // voteId picks the vote through the path, and the body carries only the chosen option.
        val b = JSONObject().apply { put("option", option) }
        return cityPost(t, "/api/city/vote/$voteId/ballot", b)
    }

    /** 详情投票列表。*/
    suspend fun detailVotes(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { detailVotesCall(t, cityId) }

    // ---------- 统一关闭城市 ----------
    /** 发起关闭城市投票 POST /api/city/close/propose {cityId}。*/
    suspend fun closePropose(t: String, cityId: String): JSONObject {
        // The body is cityId alone. closeSign later works by voteId rather than cityId.
        val b = JSONObject().apply { put("cityId", cityId) }
        return cityPost(t, "/api/city/close/propose", b)
    }
    /** 签名 POST /api/city/close/sign {voteId,signature}，signature 传空串。*/
    suspend fun closeSign(t: String, voteId: String): JSONObject {
        // Both keys are always written, so every sign request carries a signature key next to
        // voteId.
        val b = JSONObject().apply { put("voteId", voteId); put("signature", "") }
        return cityPost(t, "/api/city/close/sign", b)
    }
    /** 关闭投票状态。*/
    suspend fun closeStatus(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { closeStatusCall(cityId, t) }


    // ---------- 城市大厅 · 邀请 ----------
    /** 获取邀请码。*/
    suspend fun inviteCode(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { inviteCodeCall(t, cityId) }

    /** 城市合作伙伴。*/
    suspend fun partners(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { partnersCall(cityId, t) }

    // ---------- 城市大厅 · 加入申请 ----------
    /** 加入申请。*/
    suspend fun cityApplyV2(t: String, cityId: String, inviteCode: String): JSONObject =
        withContext(Dispatchers.IO) { cityApplyV2Call(t, cityId, inviteCode) }

    // ---------- 城市大厅 · 成员 ----------
    /** 同城成员列表。*/
    suspend fun cityMembers(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { cityMembersCall(cityId, t) }

    // ---------- 城市详情 ----------
    /** 城市详情。 */
    suspend fun cityDetail(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { cityDetailCall(cityId, t) }

    /** 城市禁言/解禁。 */
    suspend fun cityBan(t: String, cityId: String, targetId: String, mute: Boolean): JSONObject =
        withContext(Dispatchers.IO) { cityBanCall(t, cityId, targetId, mute) }

    /** 城市踢人。 */
    suspend fun cityKick(t: String, cityId: String, targetId: String): JSONObject =
        withContext(Dispatchers.IO) { cityKickCall(t, cityId, targetId) }


    // ---------- 城市旺铺 · 商铺绑定 ----------
    /** 申请绑定商户 POST /api/city/biz/apply {cityId,shopName,bizDesc,legalRep,phone,address,licensePic,banner,venuePic}。*/
    suspend fun bizApply(t: String, cityId: String, shopName: String, bizLicense: String, legalRep: String = "", phone: String = "", address: String = "", licensePic: String = "", bannerUrl: String = "", venuePic: String = ""): JSONObject {
        // Nine keys are always sent. Parameters left at their defaults still appear in the body,
        // each with its default value.
        val b = JSONObject().apply {
            put("cityId", cityId)
            // The bizLicense parameter is sent under the key bizDesc, not bizLicense. Renaming
            // either side changes what the server receives.
            put("shopName", shopName); put("bizDesc", bizLicense); put("legalRep", legalRep)
            put("phone", phone); put("address", address); put("licensePic", licensePic)
            // bannerUrl maps to the key banner. The other keys match their parameter names.
            put("banner", bannerUrl); put("venuePic", venuePic)
        }
        return cityPost(t, "/api/city/biz/apply", b)
    }
    /** 修改档口信息 POST /api/city/biz/shop/update {cityId, shopName, phone, bizDesc} */
    suspend fun bizShopUpdate(t: String, cityId: String, shopName: String, phone: String, bizDesc: String): JSONObject {
        val b = JSONObject().apply {
            // All four keys are always sent, so there is no way here to leave a field out of the
            // update.
            put("cityId", cityId); put("shopName", shopName); put("phone", phone); put("bizDesc", bizDesc)
        }
        return cityPost(t, "/api/city/biz/shop/update", b)
    }
    /** 添加商品 POST /api/city/biz/product/add {cityId, name, priceTea, stock, commissionRate} */
    suspend fun bizProductAdd(t: String, cityId: String, name: String, priceTea: Double, stock: Int, commissionRate: Int): JSONObject {
        // priceTea is written as a JSON number. org.json rejects NaN and infinite doubles with a
        // JSONException, which is thrown here before any request is made. stock and commissionRate
        // go as integers, for example 100 and 5.
        val b = JSONObject().apply {
            put("cityId", cityId); put("name", name); put("priceTea", priceTea); put("stock", stock); put("commissionRate", commissionRate)
        }
        return cityPost(t, "/api/city/biz/product/add", b)
    }
    /** 设置管理员 POST /api/city/admin/set {cityId, targetUid, adminType} */
    suspend fun adminSet(t: String, cityId: String, targetUid: String, adminType: String): JSONObject {
        // adminType is a free string passed straight through. No set of allowed values is checked
        // in this function.
        val b = JSONObject().apply { put("cityId", cityId); put("targetUid", targetUid); put("adminType", adminType) }
        return cityPost(t, "/api/city/admin/set", b)
    }

    // ---------- 城市旺铺 · 商户申请审核 ----------
    /** 商户申请列表。*/
    suspend fun bizApplies(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { bizAppliesCall(t, cityId) }
    /** 审核一条商户申请 POST /api/city/biz/applies/:uid {cityId,approve}。*/
    suspend fun bizApprove(t: String, cityId: String, uid: String, approve: Boolean): JSONObject {
        // approve serializes as JSON true or false. The applicant's uid sits in the path, not in
        // the body.
        val b = JSONObject().apply { put("cityId", cityId); put("approve", approve) }
        return cityPost(t, "/api/city/biz/applies/$uid", b)
    }

    // ---------- 代理申请 ----------
    /** 代理申请。*/
    suspend fun agentApply(t: String, cityName: String): JSONObject =
        withContext(Dispatchers.IO) { agentApplyCall(t, cityName) }
    /** 代理申请（表单版）。*/
    suspend fun agentApplyObj(t: String, b: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { agentApplyObjCall(b, t) }

    // ---------- 城市加入申请审核 ----------
    /** 该城申请列表。*/
    suspend fun cityApplies(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { cityAppliesCall(cityId, t) }
    /** 审核一条申请 POST /api/city/applies/:uid {cityId,approve}。*/
    suspend fun cityApplyAudit(t: String, cityId: String, uid: String, approve: Boolean): JSONObject {
        // Same body shape as bizApprove, but posted under /api/city/applies/. Only the path prefix
        // decides which kind of application is being audited.
        val b = JSONObject().apply { put("cityId", cityId); put("approve", approve) }
        return cityPost(t, "/api/city/applies/$uid", b)
    }

    // ---------- 分会聊天室：创房申请 + 申请审核 ----------
    /** 申请创建分会 POST /api/city/room/apply {cityId,name}。*/
    suspend fun roomApply(t: String, cityId: String, name: String): JSONObject {
        // A room request names its city and the room name in the body. roomApprove later
        // identifies the room by roomId instead.
        val b = JSONObject().apply { put("cityId", cityId); put("name", name) }
        return cityPost(t, "/api/city/room/apply", b)
    }
    /** 该城分会申请列表。*/
    suspend fun roomApplies(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { roomAppliesCall(cityId, t) }
    /** 审核一条分会申请 POST /api/city/room/applies/:uid {roomId,approve}。*/
    suspend fun roomApprove(t: String, roomId: String, uid: String, approve: Boolean): JSONObject {
        // The body carries roomId rather than cityId, unlike the other audit calls. uid names the
        // applicant in the path.
        val b = JSONObject().apply { put("roomId", roomId); put("approve", approve) }
        return cityPost(t, "/api/city/room/applies/$uid", b)
    }


    // ---------- 城市发帖互动 ----------
    /** 帖子动作通用 POST /api/city/post/:id/:action，body 为空对象。*/
    suspend fun cityPostAction(t: String, id: String, action: String): JSONObject =
        cityPost(t, "/api/city/post/$id/$action", JSONObject())
    /**
     * Goes through cityPostAction, so this is POST /api/city/post/<id>/like with an empty JSON
     * body. postDelete builds the same kind of path, with delete as the action.
     */
    suspend fun postLike(t: String, id: String): JSONObject = cityPostAction(t, id, "like")
    /** 发帖 POST /api/city/post，shopRef 非空时带上 ref。*/
    suspend fun cityNewPost(t: String, cityId: String, title: String, content: String, shopRef: String = ""): JSONObject {
        // isNotBlank drops ref for an empty or whitespace-only shopRef. For example, "  " sends no
        // ref key, while s7 sends ref:s7.
        val b = JSONObject().apply { put("cityId", cityId); put("title", title); put("content", content); if (shopRef.isNotBlank()) put("ref", shopRef) }
        // Posts to the bare /api/city/post route. The routes that carry an id after it are used
        // for actions on an existing post.
        return cityPost(t, "/api/city/post", b)
    }
    /** 帖子留言 POST /api/city/post/:id/comment {text}。*/
    suspend fun postComment(t: String, id: String, text: String): JSONObject {
        // The text is in the body and the post id is in the path. famComment does the reverse and
        // sends postId in the body.
        val b = JSONObject().apply { put("text", text) }
        return cityPost(t, "/api/city/post/$id/comment", b)
    }
    /** 删帖 POST /api/city/post/:id/delete body {}。*/
    suspend fun postDelete(t: String, id: String): JSONObject = cityPostAction(t, id, "delete")
    /** 我的旺铺。*/
    suspend fun myShop(t: String): JSONObject =
        withContext(Dispatchers.IO) { myShopCall(t) }

    /**
     * The channel list is returned exactly as channelsCall produced it, with no reshaping in this
     * object.
     */
    suspend fun channels(t: String): JSONObject = withContext(Dispatchers.IO) { channelsCall(t) }
    /** 建立/获取私信频道。*/
    suspend fun ensurePrivate(t: String, peer: String): JSONObject = withContext(Dispatchers.IO) { ensurePrivateCall(peer, t) }
    /** 频道未读数。*/
    suspend fun unread(t: String, id: String, channelType: Int): Int = withContext(Dispatchers.IO) { unreadCall(t, id, channelType) }
    /** 创建群组。*/
    suspend fun createGroup(t: String, name: String, intro: String): JSONObject = withContext(Dispatchers.IO) { createGroupCall(t, name, intro) }
    /** DDFS 发布存证。*/
    suspend fun ddfsPublish(t: String, rootHash: String, size: Long, sliceCount: Int, replicas: Int, slices: JSONArray): JSONObject =
        withContext(Dispatchers.IO) { ddfsPublishCall(t, rootHash, size, sliceCount, replicas, slices) }

    /** 地图：地址转经纬度 */
    suspend fun amapGeocode(t: String, addr: String): JSONObject = withContext(Dispatchers.IO) { amapGeocodeCall(addr, t) }

    /** 地图：生成静态图 URL（纯 URL 构造，无需联网） */
    fun amapStaticmapUrl(t: String, lng: Double, lat: Double, addr: String, w: Int = 560, h: Int = 200): String {
        // Only builds a string. lng, lat, w and h use Kotlin's default number formatting, and only
        // addr is URL-encoded. For example, lng 120.15, lat 30.28 and addr 西湖 with default sizes
        // give …?lng=120.15&lat=30.28&addr=%E8%A5%BF%E6%B9%96&w=560&h=200. Very small coordinates
        // would print in exponent form, such as 1.0E-4.
        return "https://api.host.example/api/tea/amap/staticmap?lng=$lng&lat=$lat" +
            "&addr=${URLEncoder.encode(addr, "UTF-8")}&w=$w&h=$h"
    }
    /** DDFS 获取存证 */
    suspend fun ddfsFetch(t: String, rootHash: String): JSONObject = withContext(Dispatchers.IO) { ddfsFetchCall(t, rootHash) }

    /** DDFS 查找存储节点 */
    suspend fun ddfsLocate(t: String, rootHash: String): JSONObject = withContext(Dispatchers.IO) { ddfsLocateCall(t, rootHash) }

    /** DDFS 节点心跳 */
    suspend fun ddfsHeartbeat(t: String): JSONObject = withContext(Dispatchers.IO) { ddfsHeartbeatCall(t) }

    /** DDFS 待传切片 */
    suspend fun ddfsPending(t: String): JSONObject = withContext(Dispatchers.IO) { ddfsPendingCall(t) }

    /** 通知后端切片已接收 */
    suspend fun ddfsReceived(t: String, rootHash: String, sliceIdx: Int): JSONObject = withContext(Dispatchers.IO) { ddfsReceivedCall(t, rootHash, sliceIdx) }
    /** 历史消息，从 startSeq 起。 */
    suspend fun history(t: String, id: String, channelType: Int, startSeq: Int = 0): JSONObject = withContext(Dispatchers.IO) { historyCall(t, id, channelType, startSeq) }

    /** 发送消息。 */
    suspend fun send(t: String, channelId: String, channelType: Int, text: String, contentType: Int = MessageActivity.TEXT): JSONObject = withContext(Dispatchers.IO) { sendCall(t, channelId, channelType, contentType, text) }
    /** 用户检索（q 空=全量）。*/
    suspend fun users(t: String, q: String = ""): JSONObject = withContext(Dispatchers.IO) { usersCall(t, q) }

    /** 媒体上传。persistent=true 走永久媒体。 */
    suspend fun uploadBytes(t: String, bytes: ByteArray, filename: String, mime: String, persistent: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) { uploadBytesCall(t, bytes, filename, mime, persistent) }

    /** 群成员列表。 */
    suspend fun loadMembers(t: String, channelId: String, channelType: Int): JSONObject =
        withContext(Dispatchers.IO) { loadMembersCall(t, channelId, channelType) }
    /** 设置成员角色。 */
    suspend fun setMemberRole(t: String, channelId: String, channelType: Int, targetUid: String, role: Int): JSONObject =
        withContext(Dispatchers.IO) { setMemberRoleCall(channelId, targetUid, t, channelType, role) }
    /** 解散群组。 */
    suspend fun dissolveGroup(t: String, channelId: String, channelType: Int): JSONObject =
        withContext(Dispatchers.IO) { dissolveGroupCall(t, channelId, channelType) }

    /** 设置群公告 */
    suspend fun setAnnouncement(t: String, groupId: String, channelType: Int, notice: String): JSONObject =
        withContext(Dispatchers.IO) { setAnnouncementCall(groupId, t, channelType, notice) }

    /** 获取群公告 */
    suspend fun groupAnnouncement(t: String, groupId: String): String =
        withContext(Dispatchers.IO) { groupAnnouncementCall(t, groupId) }

    // ── 城市解散投票 ──────────────────────────────────

    /** 查解散投票状态 */
    suspend fun dissolveStatus(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { dissolveStatusCall(cityId, t) }

    /** 解散投票 */
    suspend fun dissolveVote(t: String, voteId: String, option: String): JSONObject =
        withContext(Dispatchers.IO) { dissolveVoteCall(t, voteId, option) }

    /** 发起解散提案 */
    suspend fun dissolvePropose(t: String, cityId: String): JSONObject =
        withContext(Dispatchers.IO) { dissolveProposeCall(t, cityId) }

    /** 取消解散 */
    suspend fun dissolveCancel(t: String, voteId: String): JSONObject =
        withContext(Dispatchers.IO) { dissolveCancelCall(t, voteId) }

    /** 撤回消息 */
    suspend fun recall(t: String, messageId: String, channelId: String, channelType: Int): JSONObject =
        withContext(Dispatchers.IO) { recallCall(t, messageId, channelId, channelType) }
    /** 语音翻译。 */
    suspend fun voiceTranslate(t: String, messageId: String, voiceUrl: String, targetLanguage: String): JSONObject =
        withContext(Dispatchers.IO) { voiceTranslateCall(t, messageId, voiceUrl, targetLanguage) }

    /** 已读回执 */
    suspend fun markRead(t: String, channelId: String, channelType: Int, lastReadMessageId: String): JSONObject =
        withContext(Dispatchers.IO) { markReadCall(t, channelId, channelType, lastReadMessageId) }

    /** 已读查询 */
    suspend fun getRead(t: String, channelId: String, channelType: Int): JSONObject =
        withContext(Dispatchers.IO) { getReadCall(channelId, channelType, t) }

    /** 通用发送（自定义 ContentType） */
    suspend fun sendRaw(t: String, channelId: String, channelType: Int, contentType: Int, content: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { sendRawCall(t, channelId, channelType, contentType, content) }

    /** 礼物商品列表。 */
    suspend fun giftProducts(t: String): JSONObject =
        withContext(Dispatchers.IO) { giftProductsCall(t) }

    /** 送礼。 */
    suspend fun giftSend(t: String, productId: String, receiverUid: String, channelId: String, channelType: Int): JSONObject =
        withContext(Dispatchers.IO) { giftSendCall(t, productId, receiverUid, channelId, channelType) }

    /** 发媒体消息，data 为媒体内容。 */
    suspend fun sendMedia(t: String, channelId: String, channelType: Int, data: JSONObject, contentType: Int): JSONObject =
        withContext(Dispatchers.IO) { sendMediaCall(t, data, channelId, channelType, contentType) }

    /** 发红包。 */
    suspend fun sendRedPacket(t: String, channelId: String, channelType: Int, amount: Int, count: Int, type: String, message: String): JSONObject =
        withContext(Dispatchers.IO) { sendRedPacketCall(t, channelId, channelType, amount, count, type, message) }

    /** 领红包。 */
    suspend fun grabRedPacket(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { grabRedPacketCall(t, id) }

    /** 红包详情。 */
    suspend fun redPacketDetail(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { redPacketDetailCall(id, t) }

    /** 加收藏。 */
    suspend fun addFavorite(t: String, originalMessageId: String, sourceChannelId: String, sourceChannelType: Int, contentType: Int, content: String, fromUid: String, fromName: String, sourceChannelName: String): JSONObject =
        withContext(Dispatchers.IO) { addFavoriteCall(t, originalMessageId, sourceChannelId, sourceChannelType, contentType, content, fromUid, fromName, sourceChannelName) }

    /** 收藏列表。 */
    suspend fun favList(t: String): JSONObject =
        withContext(Dispatchers.IO) { favListCall(t) }

    /** 删收藏 */
    suspend fun favDelete(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { favDeleteCall(id, t) }

    // ---- 会议 ----
    /** 创建会议。 */
    suspend fun meetingCreate(t: String, title: String): JSONObject =
        withContext(Dispatchers.IO) { meetingCreateCall(t, title) }
    /** 会议列表。 */
    suspend fun meetingList(t: String, status: String = "active"): JSONObject =
        withContext(Dispatchers.IO) { meetingListCall(status, t) }
    /** 加入 */
    suspend fun meetingJoin(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { meetingJoinCall(t, id) }
    /** 离开 */
    suspend fun meetingLeave(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { meetingLeaveCall(t, id) }
    /** 结束 */
    suspend fun meetingEnd(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { meetingEndCall(t, id) }
    /** 按会议号查 */
    suspend fun meetingByNo(t: String, no: String): JSONObject =
        withContext(Dispatchers.IO) { meetingByNoCall(no, t) }
    /** 会议详情 */
    suspend fun meetingInfo(t: String, id: String): JSONObject =
        withContext(Dispatchers.IO) { meetingInfoCall(id, t) }

    /** 按 uid 批量查用户信息。 */
    suspend fun resolveUids(t: String, uids: List<String>): JSONObject =
        withContext(Dispatchers.IO) { resolveUidsCall(t, uids) }

    /** RTC 配置。 */
    suspend fun rtcConfig(t: String): JSONObject =
        withContext(Dispatchers.IO) { rtcConfigCall(t) }

    /** 注册通话信令频道。 */
    suspend fun rtcSignalChannel(t: String, callId: String, peerUid: String): JSONObject =
        withContext(Dispatchers.IO) { rtcSignalChannelCall(t, callId, peerUid) }

    /** 关闭通话信令频道。 */
    suspend fun rtcSignalClose(t: String, callId: String): JSONObject =
        withContext(Dispatchers.IO) { rtcSignalCloseCall(t, callId) }

    /** 加入家族 POST /api/tea/family/join {groupId,code}。*/
    suspend fun famJoin(t: String, groupId: String, code: String): JSONObject {
        // code is sent as a string next to groupId. This invite-code route is separate from
        // famMemberJoin, whose body carries a generation and name.
        val b = JSONObject().apply { put("groupId", groupId); put("code", code) }
        return famPost(t, "/api/tea/family/join", b)
    }

    /** 家族群申请列表。*/
    suspend fun groupApplies(t: String, groupId: String): JSONObject =
        withContext(Dispatchers.IO) { groupAppliesCall(t, groupId) }
    /** 审核家族群申请。*/
    suspend fun groupApplyAudit(t: String, groupId: String, uid: String, approve: Boolean): JSONObject =
        withContext(Dispatchers.IO) { groupApplyAuditCall(t, groupId, uid, approve) }
    /** 解散家族群。*/
    suspend fun groupDissolve(t: String, groupId: String): JSONObject =
        withContext(Dispatchers.IO) { groupDissolveCall(t, groupId) }

    // ---------- 群组管理 ----------
    /** 群信息。*/
    suspend fun groupInfo(t: String, groupId: String): JSONObject =
        withContext(Dispatchers.IO) { groupInfoCall(t, groupId) }

    /** 全员禁言。*/
    suspend fun groupMuteAll(t: String, groupId: String, muted: Boolean): JSONObject =
        withContext(Dispatchers.IO) { groupMuteAllCall(t, groupId, muted) }

    /** 踢人。*/
    suspend fun groupKick(t: String, groupId: String, uid: String): JSONObject =
        withContext(Dispatchers.IO) { groupKickCall(t, groupId, uid) }

    /** 转让群主。*/
    suspend fun groupTransfer(t: String, groupId: String, newOwnerUid: String): JSONObject =
        withContext(Dispatchers.IO) { groupTransferCall(t, groupId, newOwnerUid) }

    /** 生成邀请。*/
    suspend fun groupInvite(t: String, groupId: String): JSONObject =
        withContext(Dispatchers.IO) { groupInviteCall(t, groupId) }

    /** 改群名。*/
    suspend fun groupRename(t: String, groupId: String, name: String): JSONObject =
        withContext(Dispatchers.IO) { groupRenameCall(t, groupId, name) }

    /** 我的音乐作品 POST /api/music/my-works-feed，空 body。 */
    suspend fun myMusicWorks(t: String): JSONObject =
        famPost(t, "/api/music/my-works-feed", JSONObject())

    /** 任意路径的 JSON POST。 */
    suspend fun postJson(t: String, path: String, body: JSONObject): JSONObject = famPost(t, path, body)
}
