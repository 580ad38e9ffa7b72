/*
 * One plan from payment/list, with name, price string and message.
 */
package com.example.tapcamera.bean

data class PaymentInfo(
    var id: Int,
    var name: String,
    var money: String,
    var message: String,
)
