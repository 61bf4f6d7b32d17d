/*
 * Fixed set of personal honorifics, in declaration order.
 */
package com.bradavik.renewal.data.model

enum class Title { MR, MRS, MISS, MS, DR, REV }
