/*
 * Derives all geometry from one unit, a hundredth of the shorter side, so the card keeps its
 * proportions at any size. onDraw paints a rounded paper rectangle and two inset frame lines. It
 * then draws the centred title, the bold winner line, a wrapped body sentence built from the
 * competition and award names, and the right-aligned sponsor. setData replaces the four sample
 * strings, turns null into empty text and invalidates.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Electronic award certificate of a dubbing competition, drawn in code so that it can be saved
 * as a picture: a framed card with the title, the winner, the competition and the prize, and the
 * sponsor at the bottom. Until data is set it shows a sample (the certificate preview).
 */
public class ElectronicCertificateView extends View {

    private static final int PAPER_COLOR = 0xFFFFF8E7;
    private static final int FRAME_COLOR = 0xFFC9A063;
    private static final int TITLE_COLOR = 0xFFB8342F;
    private static final int TEXT_COLOR = 0xFF333333;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Sample values shown until setData is called.
     */
    private String userName = "XXX";
    private String competitionName = "XXXX配音大赛";
    private String awardName = "一等奖";
    private String sponsor = "XXXX";

    public ElectronicCertificateView(Context context) {
        super(context);
        init();
    }

    public ElectronicCertificateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElectronicCertificateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paperPaint.setColor(PAPER_COLOR);
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setColor(TITLE_COLOR);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(TEXT_COLOR);
    }

    /**
     * @param userName        获奖者
     * @param competitionName 比赛名称
     * @param awardName       奖项
     * @param sponsor         主办方
     */
    public void setData(String userName, String competitionName, String awardName, String sponsor) {
        this.userName = userName == null ? "" : userName;
        this.competitionName = competitionName == null ? "" : competitionName;
        this.awardName = awardName == null ? "" : awardName;
        this.sponsor = sponsor == null ? "" : sponsor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        // Example: a 600 x 400 view gives unit 4, so the title is 36 px, the body 20 px and the
        // side margin 48 px.
        float unit = Math.min(width, height) / 100f;

        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, unit * 2, unit * 2, paperPaint);
        framePaint.setStrokeWidth(unit * 1.2f);
        // The thick outer frame line sits 3 units in, and the thin inner one a further 1.6 units
        // in, giving the double border.
        rect.inset(unit * 3, unit * 3);
        canvas.drawRect(rect, framePaint);
        framePaint.setStrokeWidth(unit * 0.4f);
        rect.inset(unit * 1.6f, unit * 1.6f);
        canvas.drawRect(rect, framePaint);

        titlePaint.setTextSize(unit * 9);
        // Centre alignment makes x the middle of the title; y is its baseline at 20% of the
        // height.
        canvas.drawText("荣誉证书", width / 2f, height * 0.2f, titlePaint);

        float margin = unit * 12;
        int textWidth = (int) (width - margin * 2);
        textPaint.setTextSize(unit * 5);
        // Fake bold is switched on only for the name line and off again, since textPaint is shared
        // with the body and the sponsor.
        textPaint.setFakeBoldText(true);
        canvas.drawText(userName + "：", margin, height * 0.34f, textPaint);
        textPaint.setFakeBoldText(false);

        String body = "    恭喜您在「" + competitionName + "」中荣获" + awardName + "，特发此证，以资鼓励。";
        // StaticLayout wraps the body within the margins at 1.3 line spacing. The width is kept at
        // least 1 because a very small view truncates it to 0.
        StaticLayout layout = new StaticLayout(body, textPaint, Math.max(1, textWidth), Layout.Alignment.ALIGN_NORMAL,
                1.3f, 0, false);
        canvas.save();
        // The layout draws from its own origin, so the canvas is moved to the left margin at 40%
        // of the height and restored afterwards.
        canvas.translate(margin, height * 0.40f);
        layout.draw(canvas);
        canvas.restore();

        // Right alignment anchors the end of the sponsor at the right margin. Alignment goes back
        // to LEFT because the next draw starts with the name line on the same paint.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(sponsor, width - margin, height * 0.84f, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
