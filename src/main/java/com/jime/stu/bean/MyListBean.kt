package com.jime.stu.bean

// expireDate is "" for a non-member.
data class MyListBean(var memberStatus: Boolean, var expireDate: String)
