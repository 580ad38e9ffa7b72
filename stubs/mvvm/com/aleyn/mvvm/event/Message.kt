// Stand-in for the MVVM base library's event message (com.aleyn.mvvm.event.Message).
package com.aleyn.mvvm.event

class Message(val code: Int = 0, val obj: Any? = null)
