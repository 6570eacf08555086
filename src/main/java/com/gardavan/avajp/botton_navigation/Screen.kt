/*
 * Lists the app's navigation destinations as singleton objects, each with an icon drawable id, a
 * route string and a title string id. Because the class is sealed, a when over Screen can cover
 * every object without an else branch. Icons and titles repeat across objects, so route is the
 * only field that differs for all of them.
 */
package com.gardavan.avajp.botton_navigation

import com.gardavan.avajp.R

/**
 * iconId and stringId come from the generated R class. Route is plain text compared by value, so
 * renaming it changes what every route lookup must match.
 */
sealed class Screen(val iconId: Int, val route : String, val stringId: Int){
    object Main : Screen(R.drawable.baseline_home_24, "main", R.string.screen_main)
    object Profile : Screen(R.drawable.baseline_person_24, "profile", R.string.profile_screen)
    object Settings : Screen(R.drawable.settings, "settings", R.string.settings_screen)
    object Record: Screen(R.drawable.record, "record", R.string.record_screen)
    /**
     * Track, Item, Activity, Athlete and EditTrack all reuse the settings icon and record_screen
     * title, so only route or object identity tells them apart.
     */
    object Track: Screen(R.drawable.settings, "track", R.string.record_screen)
    object Item: Screen(R.drawable.settings, "item", R.string.record_screen)
    /**
     * Save, Segment, Challenges and Challenge all share the stop icon.
     */
    object Save: Screen(R.drawable.baseline_stop_24, "save", R.string.save_screen)
    object Segment: Screen(R.drawable.baseline_stop_24, "segment", R.string.screen_segment)
    object Activity: Screen(R.drawable.settings, "activity", R.string.record_screen)
    object OSMap: Screen(R.drawable.liked, "osmap", R.string.screen_map)
    object Challenges: Screen(R.drawable.baseline_stop_24, "challenges", R.string.screen_challenges)
    /**
     * The routes challenge and challenges differ only by a trailing s, as do athlete and athletes.
     */
    object Challenge: Screen(R.drawable.baseline_stop_24, "challenge", R.string.screen_challenge)
    object Athletes: Screen(R.drawable.baseline_person_24, "athletes", R.string.screen_athletes)
    object PrivacySettings: Screen(R.drawable.liked, "privacy", R.string.screen_privacy)
    /**
     * Route casing is mixed, camelCase here but lowercase in postadd and osmap, and string
     * equality is case-sensitive.
     */
    object EquipmentListSettings: Screen(R.drawable.bike, "equipmentList", R.string.screen_equipment)
    object Registration : Screen(R.drawable.baseline_person_24, "registration", R.string.screen_registration)
    object Login : Screen(R.drawable.baseline_person_24, "login", R.string.login_screen)
    object Athlete : Screen(R.drawable.settings, "athlete", R.string.record_screen)
    /**
     * EditAthlete takes its title from the edit button string, not from a screen string.
     */
    object EditAthlete: Screen(R.drawable.baseline_person_24, "editAthlete", R.string.button_edit)
    object Dash: Screen(R.drawable.list, "dash", R.string.dash_screen)
    object Notifications: Screen(R.drawable.liked, "notifications", R.string.screen_notifications)
    object EditTrack: Screen(R.drawable.settings, "editTrack", R.string.record_screen)
    object Photo: Screen(R.drawable.list, "photo", R.string.screen_photo)
    object EditActivity: Screen(R.drawable.baseline_lock_24, "editActivity", R.string.screen_edit_activity)
    object PostAdd: Screen(R.drawable.liked, "postadd", R.string.screen_post_add)
    object ImportFile: Screen(R.drawable.bike, "importFile", R.string.screen_import)
    object ManualAdd: Screen(R.drawable.bike, "manualAdd", R.string.screen_add_manual)

}
