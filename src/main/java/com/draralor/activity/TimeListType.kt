/*
 * Gives Gson the full List<Time> type, which a plain class reference would lose.
 */
package com.draralor.activity

import com.google.gson.reflect.TypeToken
import com.draralor.model.Time

class TimeListType: TypeToken<List<Time>>()
