package com.mangomsg.chat;

import static com.mangomsg.chat.Screens.click;
import static com.mangomsg.chat.Screens.find;
import static com.mangomsg.chat.Screens.type;
import static com.mangomsg.chat.Screens.waitFor;
import static com.mangomsg.chat.Screens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.wallet.MangoWalletActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * A TRON-format destination shared by the withdrawal, saved-address and scanned-picture steps.
     */
    private static final String ADDRESS = "TeS4F3cw9KTAb8dLcukC7edhDQ7cn5d4gE";
    private StandInServer server;
    /**
     * Set by open; pick uses it to reach the activity that launched the picker.
     */
    private ActivityController<MangoWalletActivity> controller;

    private View open(String uid, String token, String name, Intent intent) throws Exception {
        server = Screens.signIn(uid, token, name);
        controller = Robolectric.buildActivity(MangoWalletActivity.class, intent).setup();
        return controller.get().getWindow().getDecorView();
    }

    /** The wallet page, once its deposits, orders and packets have loaded. */
    private View wallet(String uid, String token, String name) throws Exception {
        return ready(open(uid, token, name, new Intent()));
    }

    private static View ready(View root) throws InterruptedException {
        // The page counts as loaded once exactly two views show the red-packet label as their
        // whole text.
        waitFor(() -> Screens.texts(root).stream().filter("红包"::equals).count() == 2);
        return root;
    }

    private JSONObject wallet() {
        return server.state.getJSONObject("wallet");
    }

    private BigDecimal available(String uid) {
        // Balances are stored as decimal strings and read as BigDecimal, so the sums below are
        // exact.
        return new BigDecimal(wallet().getJSONObject("accounts").getJSONObject(uid).getString("available"));
    }

    private void toastIs(String text) throws InterruptedException {
        // Waits rather than reading once, because the toast appears only after the reply is
        // handled.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void pay(View root, String pin) throws InterruptedException {
        // The confirmation step must be on screen before the PIN goes into its first field.
        waitForText(root, "确认本次付款");
        type(root, 0, pin);
        click(root, "确认支付");
    }

    /** Hands the picker's answer, a file of these bytes, to the activity as Android returns from the picker. */
    private void pick(byte[] bytes) throws Exception {
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The activity must have asked for a document with ACTION_OPEN_DOCUMENT; that request
        // intent is reused so the result matches it.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Pauses, stops and restarts the activity as leaving for the picker would, then delivers
        // the result before resume, the order Android uses on return.
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
    }

    /** A PNG holding the given texts as QR codes side by side. */
    private static byte[] qrPicture(String... texts) throws Exception {
        // Each text gets its own 300 by 300 square, placed left to right, so two texts make a 600
        // by 300 picture.
        Bitmap picture = Bitmap.createBitmap(300 * texts.length, 300, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix matrix = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 300, 300);
            // Dark modules are drawn opaque black and all other pixels opaque white.
            for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) picture.setPixel(300 * i + x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the modules survive encoding exactly.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void opensAWalletOnlyWithTermsAndTwoEqualPinsWhenOpeningIsOffered() throws Exception {
        server = StandInServer.start();
        JSONObject capabilities = wallet().getJSONObject("config").getJSONObject("capabilities");
        // With opening off, the page says the wallet is not open yet; opening is switched back on
        // before the second open.
        capabilities.put("opening", false);
        View closed = open("u3", "t3", "Cai", new Intent());
        waitForText(closed, "钱包尚未开放");
        capabilities.put("opening", true);

        View root = open("u3", "t3", "Cai", new Intent());
        waitForText(root, "协议版本：2026-01");
        // The fields in order are the account password, the PIN and the PIN again. The first try
        // differs in the last digit, 112233 against 112234, so opening is refused even with the
        // terms ticked.
        type(root, 0, "pw-cai");
        type(root, 1, "112233");
        type(root, 2, "112234");
        Screens.first(root, CheckBox.class).setChecked(true);
        click(root, "确认开通");
        toastIs("请确认协议和两次相同的六位密码");
        type(root, 2, "112233");
        click(root, "确认开通");
        waitForText(root, "可用余额 · USDT\n0.000000");
        assertEquals("112233", wallet().getJSONObject("accounts").getJSONObject("u3").getString("pin"));
    }

    @Test
    public void depositsWithOneRequestKeyTxidAndEvidence() throws Exception {
        View root = wallet("u1", "t1", "Ann");
        click(root, "充值");
        // The brackets are stripped because find matches a content description without the
        // brackets that texts adds.
        waitForText(root, "[TRON 隔离测试充值地址二维码]".replaceAll("[\\[\\]]", ""));
        click(root, "创建充值申请");
        // An empty amount is rejected on the page with a toast.
        toastIs("金额无效");
        type(root, 0, "50");
        click(root, "创建充值申请");
        waitForText(root, "充值详情");
        JSONArray keys = wallet().getJSONArray("request_keys");
        assertEquals(keys.get(keys.size() - 2), keys.get(keys.size() - 1));

        type(root, 0, "AB" + "0".repeat(62));
        type(root, 1, "2");
        type(root, 2, "50");
        click(root, "提交付款信息");
        waitForText(root, "待初审");
        click(root, "上传归属凭证（PDF / PNG / JPEG ≤2 MB）");
        // 2097153 bytes is one byte over 2 MB (2 × 1024 × 1024 = 2097152), so the file is refused
        // with a toast.
        pick(new byte[2097153]);
        assertEquals("文件超过 2 MB", ShadowToast.getTextOfLatestToast());
        click(root, "上传归属凭证（PDF / PNG / JPEG ≤2 MB）");
        pick(new byte[]{1, 2, 3});
        // A three-byte file becomes the first piece of evidence, and the material version becomes
        // 1.
        waitForText(root, "已上传凭证 1 份 · 材料版本 1");
        JSONObject claim = wallet().getJSONArray("deposits").getJSONObject(wallet().getJSONArray("deposits").size() - 1);
        assertEquals("ab" + "0".repeat(62), claim.getString("txid"));

        click(root, "返回钱包 / 刷新");
        root = wallet("u1", "t1", "Ann");
        click(root, "充值");
        waitForText(root, "充值 USDT");
        wallet().getJSONObject("deposit_address").put("id", "addr-4");
        try {
            type(root, 0, "5");
            click(root, "创建充值申请");
            waitForText(root, "充值地址已停用或变更，请刷新后重试。");
        } finally {
            wallet().getJSONObject("deposit_address").put("id", "addr-3");
        }
    }

    @Test
    public void withdrawsAfterQuoteAndPinThenCancels() throws Exception {
        View root = wallet("u1", "t1", "Ann");
        BigDecimal before = available("u1");
        click(root, "提现");
        type(root, 0, ADDRESS);
        type(root, 1, "20");
        click(root, "核对本次付款");
        // An amount of 20 with a quoted total of 21 means a fee of 1, and the balance drops by the
        // full 21.
        waitForText(root, "总扣款 21.000000 USDT");
        // A wrong PIN is refused first, then the seeded PIN 123456 succeeds.
        pay(root, "000000");
        toastIs("支付密码错误");
        pay(root, "123456");
        toastIs("订单已提交，请刷新核对");
        waitForText(root, "提现 · 20.000000 USDT · 待审核");
        ready(root);
        // The 21 leaves the available balance as soon as the order is submitted, while it still
        // waits for review.
        assertEquals(before.subtract(new BigDecimal(21)), available("u1"));

        click(root, "提现详情");
        waitForText(root, ADDRESS + "\ntron-test · 待审核");
        click(root, "返回钱包 / 刷新");
        // Cancelling returns the whole 21 and removes the cancel button.
        click(ready(root), "取消提现");
        waitForText(root, "提现 · 20.000000 USDT · 已取消");
        assertEquals(before, available("u1"));
        assertNull(find(root, "取消提现"));
    }

    @Test
    public void transfersAreHeldUntilTheRecipientClaimsOrReturnsThem() throws Exception {
        // Set on the first loop only, before either transfer, so it holds u1's starting balance.
        BigDecimal ann = null;
        // Two transfers from u1 to u2, first 5 then 7, each checked against the recipient's name
        // and short number before paying.
        for (String amount : new String[]{"5", "7"}) {
            View root = wallet("u1", "t1", "Ann");
            if (ann == null) ann = available("u1");
            click(root, "好友转账");
            type(root, 0, "u2");
            type(root, 1, amount);
            click(root, "核对本次付款");
            waitForText(root, "收款人：Bob · 芒果号 100002");
            pay(root, "123456");
            toastIs("订单已提交，请刷新核对");
        }
        // Read before claiming; the transfers wait unclaimed until u2 acts on them.
        BigDecimal bob = available("u2");
        View root = wallet("u2", "t2", "Bob");
        waitForText(root, "好友转账 · 5.000000 USDT · 待领取");
        click(root, "领取");
        waitForText(root, "好友转账 · 5.000000 USDT · 已领取");
        ready(root);
        // Returning the 7 gives it back to u1, so u2 ends 5 up and u1 ends 5 down (5 + 7 sent, 7
        // returned).
        click(root, "退回");
        waitForText(root, "好友转账 · 7.000000 USDT · 已拒绝");
        assertEquals(bob.add(new BigDecimal(5)), available("u2"));
        assertEquals(ann.subtract(new BigDecimal(5)), available("u1"));
    }

    @Test
    public void groupRedPacketIsClaimedAndItsChatOrderOpens() throws Exception {
        View root = wallet("u1", "t1", "Ann");
        click(root, "红包");
        // Fields 1 to 3 take the total 10, group g1 and 2 shares; field 0 is left as it is.
        type(root, 1, "10");
        type(root, 2, "g1");
        type(root, 3, "2");
        click(root, "核对本次付款");
        waitForText(root, "份数：2；分配：普通等额");
        pay(root, "123456");
        toastIs("订单已提交，请刷新核对");
        JSONArray orders = wallet().getJSONArray("orders");
        // The newest order is the packet just paid; its id, the group and the sender open u2's
        // page straight at that order.
        String id = orders.getJSONObject(orders.size() - 1).getString("id");

        root = open("u2", "t2", "Bob", new Intent().putExtra("order_id", id).putExtra("channel_id", "g1").putExtra("channel_type", 2).putExtra("sender_uid", "u1"));
        waitForText(root, "已核验资金订单");
        assertTrue(find(root, "红包 · 10.000000 USDT · 待领取") != null);
        click(root, "打开红包");
        waitForText(root, "已领 0 / 2");
        click(root, "领取红包");
        // An equal split of 10 into 2 shares gives 5 per claim, and the claim button is gone after
        // one claim.
        waitForText(root, "已领 1 / 2");
        assertTrue(find(root, "5.000000 USDT") != null);
        assertNull(find(root, "领取红包", true));

        open("u2", "t2", "Bob", new Intent().putExtra("order_id", "o/1").putExtra("sender_uid", "u1"));
        toastIs("订单不存在");
    }

    @Test
    public void billsFilterByKindAndDateAndLoadMore() throws Exception {
        server = StandInServer.start();
        JSONArray bills = wallet().getJSONArray("bills");
        // Seeds 28 bills for u4 only once: 2 deposits, then 26 transfers, one day (86400 s) apart,
        // each adding 1 available and 0 frozen.
        if (bills.stream().noneMatch(b -> "u4".equals(((JSONObject) b).getString("uid")))) {
            for (int i = 0; i < 28; i++) {
                bills.add(new JSONObject().fluentPut("id", "bill-u4-" + i).fluentPut("uid", "u4").fluentPut("kind", i < 2 ? "deposit" : "transfer")
                        .fluentPut("status", i < 2 ? "credited" : "claimed").fluentPut("available_delta", "1.000000").fluentPut("frozen_delta", "0.000000")
                        .fluentPut("business_id", "order-" + i).fluentPut("created_at", 1700000000L + i * 86400L).fluentPut("event", "deposit_reversal"));
            }
        }
        View root = wallet("u4", "t4", "Dan");
        click(root, "账单");
        waitForText(root, "加载更多账单");
        // The first page lists 25 of the 28 bills; loading more shows the rest, down to order-0,
        // and removes the button.
        assertEquals(25, Screens.texts(root).stream().filter(t -> t.startsWith("好友转账 · 已领取") || t.startsWith("充值 · 已入账")).count());
        click(root, "加载更多账单");
        waitFor(() -> find(root, "order-0") != null);
        assertNull(find(root, "加载更多账单"));

        ((Spinner) Screens.all(root, Spinner.class).get(0)).setSelection(1);
        click(root, "查询账单");
        waitFor(() -> find(root, "order-27") == null && find(root, "order-1") != null);
        click(root, "充值 · 已入账\n可用 1.000000 USDT · 冻结 0.000000 USDT\norder-1");
        // A bill's detail shows its event; every seeded bill carries deposit_reversal.
        waitForText(root, "资金事件 充值归属冲正");
        click(root, "返回账单列表");
        click(root, "起始日期：不限");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The month is zero-based, so this picks the first day of that year, later than every
        // seeded bill. The list empties, and the query's from value is that day's epoch seconds,
        // which begin with 18934.
        picker.updateDate(2030, 0, 1);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitForText(root, "没有符合条件的账单");
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("kind=deposit") && r.matches(".*from=18934\\d+.*")));
    }

    @Test
    public void savedAddressesNeedThePasswordAndFeedWithdrawalsLikeAScannedPicture() throws Exception {
        View root = wallet("u2", "t2", "Bob");
        click(root, "常用地址");
        waitForText(root, "暂无常用地址");
        type(root, 0, "冷钱包");
        type(root, 1, ADDRESS);
        // Saving needs the account password in the third field, and a wrong password is refused.
        type(root, 2, "wrong");
        click(root, "保存常用地址");
        toastIs("账号密码错误");
        type(root, 2, "pw-bob");
        click(root, "保存常用地址");
        click(root, "编辑名称 · 冷钱包");
        // Editing loads the saved address into the second field, so only the name changes.
        assertEquals(ADDRESS, Screens.all(root, android.widget.EditText.class).get(1).getText().toString());
        type(root, 0, "交易所");
        type(root, 2, "pw-bob");
        click(root, "保存常用地址");
        waitForText(root, "移除地址 · 交易所");
        // Removing an address needs the password as well.
        type(root, 2, "pw-bob");
        click(root, "移除地址 · 交易所");
        waitForText(root, "暂无常用地址");
        // Saved again under the first name so that the withdrawal can pick it.
        type(root, 0, "冷钱包");
        type(root, 1, ADDRESS);
        type(root, 2, "pw-bob");
        click(root, "保存常用地址");
        waitForText(root, "移除地址 · 冷钱包");
        click(root, "返回钱包 / 刷新");
        click(ready(root), "提现");
        type(root, 1, "3");
        click(root, "选择常用地址");
        click(root, "使用此地址 · 冷钱包");
        waitFor(() -> ADDRESS.equals(Screens.all(root, android.widget.EditText.class).get(0).getText().toString()));
        // Picking fills only the address field, and the amount typed before, 3, is kept.
        assertEquals("3", Screens.all(root, android.widget.EditText.class).get(1).getText().toString());

        type(root, 0, "");
        click(root, "从图片识别 TRON 地址");
        // A picture with two QR codes is refused with the unreadable message; a single code fills
        // the field.
        pick(qrPicture(ADDRESS, ADDRESS));
        assertEquals("无法识别二维码，请核对图片、二维码类型和大小。", ShadowToast.getTextOfLatestToast());
        click(root, "从图片识别 TRON 地址");
        pick(qrPicture(ADDRESS));
        waitFor(() -> ADDRESS.equals(Screens.all(root, android.widget.EditText.class).get(0).getText().toString()));
        click(root, "核对本次付款");
        // u2's own PIN, 654321, differs from u1's, and the order records the picked address as its
        // destination.
        pay(root, "654321");
        toastIs("订单已提交，请刷新核对");
        JSONArray orders = wallet().getJSONArray("orders");
        assertEquals(ADDRESS, orders.getJSONObject(orders.size() - 1).getString("destination"));
    }

    @Test
    public void receiveCodeIsPastedOrScannedToPayItsOwner() throws Exception {
        View bob = wallet("u2", "t2", "Bob");
        click(bob, "收款码");
        waitForText(bob, "USDT 内部收款二维码");
        String code = wallet().getJSONObject("receive_codes").getString("u2");
        assertTrue(find(bob, code) != null);

        View root = wallet("u1", "t1", "Ann");
        click(root, "收款码");
        waitForText(root, "内部 USDT 收款码");
        // Checking a pasted code resolves the owner's name, short number and uid.
        type(root, 0, code);
        click(root, "核验收款码");
        waitForText(root, "Bob · 芒果号 100002\nUID u2");
        click(root, "返回钱包 / 刷新");
        click(ready(root), "收款码");
        click(root, "从图片识别内部收款码");
        // The same code read from a picture leads to the transfer form with the owner's uid in its
        // first field.
        pick(qrPicture(code));
        click(root, "填写转账金额");
        waitFor(() -> "u2".equals(Screens.all(root, android.widget.EditText.class).get(0).getText().toString()));
    }

    @Test
    public void securityChecksTheAccountPasswordAndResetsThePin() throws Exception {
        View root = wallet("u4", "t4", "Dan");
        click(root, "支付安全");
        type(root, 0, "nope");
        // The account password is checked first, and the new PIN's two entries must match.
        click(root, "验证当前会话");
        toastIs("账号密码错误");
        type(root, 0, "pw-dan");
        type(root, 1, "222333");
        type(root, 2, "222334");
        click(root, "重设支付密码");
        toastIs("支付密码不一致");
        type(root, 2, "222333");
        click(root, "重设支付密码");
        waitFor(() -> "222333".equals(wallet().getJSONObject("accounts").getJSONObject("u4").getString("pin")));
    }

    @Test
    public void capabilitiesGateButtonsAndErrorsAreShown() throws Exception {
        server = StandInServer.start();
        JSONObject capabilities = wallet().getJSONObject("config").getJSONObject("capabilities");
        // Capabilities are read when the page loads, so turning transfer back on after opening
        // leaves that button disabled while the others stay enabled.
        capabilities.put("transfer", false);
        View root = wallet("u1", "t1", "Ann");
        capabilities.put("transfer", true);
        assertFalse(find(root, "好友转账", true).isEnabled());
        assertTrue(find(root, "提现", true).isEnabled());

        click(root, "红包");
        type(root, 0, "u2");
        type(root, 1, "1");
        // Turning entry off after the form is filled makes the quote request fail with the pause
        // message; finally turns entry back on.
        capabilities.put("entry", false);
        try {
            click(root, "核对本次付款");
            waitForText(root, "资金功能已暂停，请刷新钱包状态。");
            assertEquals("资金功能已暂停", ShadowToast.getTextOfLatestToast());
        } finally {
            capabilities.put("entry", true);
        }

        // A deposit holding only an id, a uid and a draft state is added, so u4's page gets data
        // it rejects with a toast; it is removed in finally.
        JSONObject broken = new JSONObject().fluentPut("id", "d-broken").fluentPut("uid", "u4").fluentPut("state", "draft");
        wallet().getJSONArray("deposits").add(broken);
        try {
            open("u4", "t4", "Dan", new Intent());
            toastIs("数据无效，请刷新后核对");
        } finally {
            wallet().getJSONArray("deposits").remove(broken);
        }

        server.cutReplyTo = "/v1/wallet/config";
        try {
            waitForText(open("u1", "t1", "Ann", new Intent()), "网络状态尚未核验，请联网刷新。");
        } finally {
            server.cutReplyTo = null;
        }
        Screens.offline(() -> {
            View offline = open("u1", "t1", "Ann", new Intent());
            waitForText(offline, "网络状态尚未核验，请联网刷新。");
            assertEquals("请求未完成，请刷新订单核对后重试", ShadowToast.getTextOfLatestToast());
        });
    }
}
