/*
 * A RelativeLayout with no added behaviour; JvmOverloads gives Java callers the three usual view
 * constructors.
 */
package com.mv.engine

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class EkycDetectFaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr)
