/*
 * Stand-in for the SMS billing SDK's payment screen (SmsPaymentScreen), an outside service that
 * cannot be had here. It never pays: it sends nothing and never reaches doneState, so the game's
 * trial gate stays in force. Its flow shows the offer (state 1, pages), asks for confirmation
 * (state 3) and then reports that the payment was not made (state 5). No key, setting or start
 * argument leads to doneState.
 */
import javax.microedition.midlet.MIDlet;

import app.font.CanvasPainter;

public class SmsPaymentScreen {
    // Given back to start2 by the caller; the stand-in has no use for it.
    static int modeNone = 0;

    // The states GameState.handleKey5 switches on: 1 offer pages, 3 confirm or cancel, 5 end.
    int state = 0;
    int returnState = 0;
    // doneState (paid) is never set by this class.
    final int doneState = 6;
    // The end page: after doneState the game's drawLoading moves the engine here, and handleKey5
    // leaves state 5 (not 0) on the left soft key.
    final int idleState = 5;
    private boolean refused;

    private static int page = 0;
    private String[] pages = new String[0];
    private String supportPhone = "";
    private int width;
    private int height;
    private int color = 0xFFFFFF;

    /**
     * The game and channel codes, the SDK's two configuration resources, the flag and the count
     * are for the real SDK; the stand-in keeps only the support phone and the screen size.
     */
    public void start2(MIDlet midlet, String gameCode, String channelCode, String smcResource, String smtResource,
            String supportPhone, boolean flag, int count, int mode, int width, int height) {
        this.supportPhone = supportPhone;
        this.width = width;
        this.height = height;
    }

    // The colour the stand-in draws its text in.
    public void setCursor(int rgb) {
        color = rgb;
    }

    // No SMS can be sent from here.
    public boolean canSend() {
        return false;
    }

    // The offer text for one fee point, in TextLayout markup (#r breaks the line).
    public String getTitle(int feePoint) {
        return "计费点" + feePoint + "#r通过短信付费#r客服电话：" + supportPhone;
    }

    // Opens the offer pages for feePoint; confirming them leads to the confirmation.
    public void start(int feePoint, int arg) {
        pages = new String[]{"计费点" + feePoint + "，通过短信付费", "客服电话：" + supportPhone};
        page = 0;
        returnState = 3;
        refused = false;
        state = 1;
    }

    public static void resetPaging() {
        page = 0;
    }

    public void selectPrevious() {
        page = page > 0 ? page - 1 : pages.length - 1;
    }

    public void selectNext() {
        page = page < pages.length - 1 ? page + 1 : 0;
    }

    // Sends nothing: the payment is reported as not made.
    public void confirm() {
        refused = true;
        state = 5;
    }

    public void cancel() {
        state = idleState;
    }

    public void draw(CanvasPainter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, width, height);
        painter.setColor(color);
        int middle = width / 2;
        if (state == 1 && pages.length > 0) {
            painter.drawString(pages[page], middle, height / 3, 17);
            painter.drawString((page + 1) + " / " + pages.length, middle, height - 30, 17);
            painter.drawString("继续", 4, height, 36);
            painter.drawString("返回", width - 4, height, 40);
        } else if (state == 3) {
            painter.drawString("确认发送短信付费？", middle, height / 3, 17);
            painter.drawString("确认", 4, height, 36);
            painter.drawString("取消", width - 4, height, 40);
        } else if (state == 5) {
            if (refused) {
                painter.drawString("未付费", middle, height / 3, 17);
                painter.drawString("短信没有发送", middle, height / 3 + 25, 17);
            }
            painter.drawString("确定", 4, height, 36);
        }
    }
}
