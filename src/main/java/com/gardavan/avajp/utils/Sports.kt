/*
 * Holds the fixed table of sports and turns a numeric sport id into its title, action label and
 * icon resources, or into localized strings built from them. Lookups by id index straight into the
 * list, so each entry's id must equal its position in it. Ids past the end get an unknown-sport
 * fallback instead. The title helpers read strings through the given context and can capitalize
 * only the first character.
 */
package com.gardavan.avajp.utils

import android.content.Context
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SportData
import com.gardavan.avajp.data.SportIntData
import java.util.ArrayList

class Sports {
    companion object{
        /**
         * Ids run 0 to 9 in list order. Entry 0 is the catch-all "any" sport that
         * getSportListTitle drops unless includeAny is set.
         */
        private val sports = listOf(
            SportIntData(0, R.string.sport_all, R.drawable.any, R.string.action_unknown),
            SportIntData(1, R.string.sport_run, R.drawable.run, R.string.action_run),
            SportIntData(2, R.string.sport_bike, R.drawable.bike, R.string.action_bike),
            SportIntData(3, R.string.sport_walk, R.drawable.walk, R.string.action_walk),
            SportIntData(4, R.string.sport_ski, R.drawable.ski, R.string.action_ski),
            SportIntData(5, R.string.sport_snowboard, R.drawable.snowboard, R.string.action_snowboard),
            SportIntData(6, R.string.sport_skates, R.drawable.skates, R.string.action_skates),
            SportIntData(7, R.string.sport_mski, R.drawable.mount_ski, R.string.action_mski),
            SportIntData(8, R.string.sport_swimming, R.drawable.swimming, R.string.action_swimming),
            SportIntData(9, R.string.sport_scooter, R.drawable.scooter, R.string.action_scooter),
        )

        /**
         * An id past the end, e.g. 12, yields a new entry that keeps id 12 but carries the unknown
         * title, the generic icon and the unknown action.
         */
        fun getSport(sportId: Int): SportIntData {
            return if (sports.size > sportId)
                sports[sportId]
            else
                SportIntData(sportId, R.string.sport_unknown, R.drawable.any, R.string.action_unknown)
        }

        /**
         * Title ids come out in table order, so position i of the result belongs to sport id i,
         * including entry 0.
         */
        fun getSportsNameId(): List<Int> {
            val sportName: MutableList<Int> = mutableListOf()
            for (i in sports) {
                sportName.add(i.titleId)
            }
            return sportName
        }

        fun getSportIcon(sportId: Int): Int {
            return if (sports.size > sportId)
                sports[sportId].iconId
            else
                R.drawable.any
        }

        /**
         * Finds the entry whose id matches and reads its action or title string. An unmatched id,
         * or an empty resource string, falls back to the unknown-sport string. With upperCase only
         * the first character changes, so "run" becomes "Run".
         */
        fun getSportTitle(context: Context, sportId: Int, upperCase: Boolean = true, action: Boolean = true): String {
            var sportTitle = ""

            sports.forEach {
                if (it.sportId == sportId){
                    sportTitle = if (action){
                        context.resources.getString(sports[sportId].actionId)
                    } else {
                        context.resources.getString(sports[sportId].titleId)
                    }
                    // This ends only the current lambda call, and the loop goes on; since ids are
                    // unique, no later entry overwrites the title.
                    return@forEach
                }
            }

            if (sportTitle == "") {
                sportTitle = context.resources.getString(R.string.sport_unknown)
            }

            if (upperCase && sportTitle.isNotEmpty())
                return sportTitle[0].toString().uppercase() + sportTitle.substring(1)
            else
                return  sportTitle
        }

        /**
         * Builds display rows in table order. With the defaults, entry 0 is skipped, giving 9 rows
         * of capitalized action strings.
         */
        fun getSportListTitle(context: Context, upperCase: Boolean = true, includeAny: Boolean = false, action: Boolean = true): ArrayList<SportData> {
            val arr = arrayListOf<SportData>()
            sports.forEach {
                if (!includeAny && it.sportId == 0)
                    return@forEach

                val title =  if (action) {
                    it.actionId
                } else {
                    it.titleId
                }

                arr.add(SportData(
                    it.sportId,
                    if (upperCase) {
                        val t = context.resources.getString(title)
                        if (t.isNotEmpty())
                            t[0].toString().uppercase() + t.substring(1)
                        else t
                    } else {
                        context.resources.getString(title)
                    },
                    it.iconId))
            }
            return arr
        }
    }
}
