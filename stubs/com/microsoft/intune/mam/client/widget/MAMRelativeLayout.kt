// Stand-in for the Intune MAM SDK (device management), which no registry here serves.
package com.microsoft.intune.mam.client.widget

import android.content.Context
import android.widget.RelativeLayout

open class MAMRelativeLayout(context: Context) : RelativeLayout(context)
