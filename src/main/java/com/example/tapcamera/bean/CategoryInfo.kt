/*
 * One category from category/list: its name and its Types.
 */
package com.example.tapcamera.bean

data class CategoryInfo(
    var categoryName: String,
    var types: List<Types>,
)
