package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.core.Logger
import com.galvivo.ui.R

/**
 * @desc 커스텀 텍스트 뷰
 */
@Suppress("UNUSED")
class HiveTextView : AppCompatTextView
{
    var forceLineBreak: Boolean = false
    private var syncLineHeight: Int = 0

    private var lastMeasuredWidth = 0

    // The text as the app set it, and the text with the line breaks added to it here.
    private var unwrappedText = ""
    private var wrappedText = ""

    // Constructors
    constructor(context: Context) : super(context)
    {
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)
    {
        onCreateView(attrs, defStyleAttr)
    }

    override fun onDraw(canvas: Canvas)
    {
        // Wrapping runs after the first draw, when measuredWidth is known.
        super.onDraw(canvas)

        /**
         * 강제 줄바꿈 필요 여부 체크! (문구와 비교하여 업데이트 필요 시 생성)
         */
        if (forceLineBreak)
        {
            forceLineBreak()
        }
    }

    /**
     * @desc 커스텀 텍스트 뷰 초기화 함수
     *
     * @param attrs XML 속성 목록
     * @param defStyleAttr 기본 스타일 (int)
     */
    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int)
    {
        try
        {
            val a = context.obtainStyledAttributes(attrs, R.styleable.HiveTextView, defStyleAttr, 0)

            forceLineBreak = a.getBoolean(
                R.styleable.HiveTextView_forceLineBreak,
                false
            )

            // The dimension in pixels is truncated to an int. 0 means the attribute is not set.
            syncLineHeight = a.getDimension(
                R.styleable.HiveTextView_syncLineHeight,
                0f
            ).toInt()

            a.recycle()
        }
        catch (e: Exception)
        {
            Logger.w("[HiveTextView] onCreateView() \ne: ${e.message}")
        }

        if (syncLineHeight != 0)
        {
            setSyncLineHeight(syncLineHeight)
        }
    }

    /**
     * @desc 텍스트 문구가 잘리지 않게 설정하는 함수
     */
    private fun forceLineBreak()
    {
        val measuredWidth = measuredWidth

        // Text the app set since the last wrap is wrapped anew from itself.
        val isNewText = text.toString() != wrappedText
        if (isNewText)
        {
            unwrappedText = text.toString()
        }

        // setText below triggers another draw. Without this check, every draw would rewrap the
        // text again. A zero width has no room to wrap into.
        if (measuredWidth == 0 || (!isNewText && lastMeasuredWidth == measuredWidth))
        {
            // 최근 문구 생성과 같은 경우 스킵
            return
        }

        lastMeasuredWidth = measuredWidth

        val builder = StringBuilder()
        var lineBuilder = StringBuilder()
        var isOverFlow = 0

        for (str in unwrappedText.split(" "))
        {
            // Starts a new line with the first word. It is skipped while an overflowed word still
            // occupies the current line.
            if (lineBuilder.isEmpty() && isOverFlow == 0)
            {
                lineBuilder.append(str)

                // A single word may be wider than the view, so it must be measured alone.
                val widthCheck = paint.measureText(lineBuilder.toString()).toInt()

                // 한줄 입력시 사이즈를 벗어나는 경우
                if (widthCheck > measuredWidth)
                {
                    builder.append(lineBuilder.toString())
                    lineBuilder.clear()

                    // 넘친 부분이 마지막 줄에서 차지하는 폭
                    val phase = widthCheck % measuredWidth
                    isOverFlow = phase
                }

                continue
            }

            // Space remaining on the current line after any overflow and the words already placed.
            val pWidthDelta = measuredWidth - isOverFlow - paint.measureText(lineBuilder.toString())

            // The word is appended only if its width, including the leading space, fits strictly.
            if (pWidthDelta > paint.measureText(" $str").toInt())
            {
                lineBuilder.append(" ")
                lineBuilder.append(str)
            }
            else
            {
                // 개행
                lineBuilder.append("\n")

                builder.append(lineBuilder.toString())
                lineBuilder.clear()

                val newLinePWidth = paint.measureText(str).toInt()

                if (measuredWidth >= newLinePWidth)
                {
                    lineBuilder.append(str)
                    isOverFlow = 0
                }
                else
                {
                    // 단어가 한줄 사이즈를 벗어나는 경우
                    builder.append(str)
                    // The too-wide word is placed without a line break, and its remainder narrows
                    // the next line.
                    isOverFlow = newLinePWidth % measuredWidth
                }
            }
        }

        if (lineBuilder.isNotEmpty())
        {
            builder.append(lineBuilder.toString())
            lineBuilder.clear()
        }

        // This call causes a redraw. The guard above ends the cycle.
        wrappedText = builder.toString()
        setText(wrappedText)
    }

    /**
     * @desc 줄 간격을 정의하는 함수 (폰트 메트릭스의 줄 높이와 lineHeight 값이 다를 경우)
     *
     * @param lineHeight line Height 값
     */
    fun setSyncLineHeight(lineHeight: Int)
    {
        // 음수 금지
        if (lineHeight < 0)
            return

        // 폰트 메트릭스 데이터 가져오기
        val fontMetrics: Int = paint.getFontMetricsInt(null)

        // Default 에서 줄 간격 추출
        val diff: Int = lineHeight - fontMetrics

        // A diff of zero keeps the current spacing unchanged.
        if (diff != 0)
            setLineSpacing(diff.toFloat(), 1f)
    }
}
