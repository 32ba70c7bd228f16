/*
 * Keeps the user's profile (gender, age, chosen trait and hobby IDs, consent time) in one
 * preferences store, and the onboarding flag in a second store. Writes go through setDemographics
 * and saveProfile, which check input against the catalog and the age range before storing. Reads
 * filter the stored values again, so catalog order and selection limits hold on both sides.
 * snapshot gathers the read properties into labeled facts and skips any that are unset or empty.
 * The date helpers convert between birthday and age and pick a zodiac sign without touching
 * storage.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences
import com.brarevan.swords.core.model.UserGender
import com.brarevan.swords.core.model.UserProfileCatalog
import com.brarevan.swords.core.model.UserProfileFact
import com.brarevan.swords.core.model.UserProfileOption
import com.brarevan.swords.core.model.UserProfileSnapshot
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth

/**
 * Local profile data kept in shared preferences.
 */
object UserProfileStore {
    private const val onboardingCompletedKey = "profileOnboardingCompleted"
    private const val genderKey = "profileGender"
    private const val ageKey = "profileAge"
    private const val legacyBirthdayKey = "profileBirthday"
    private const val traitIDsKey = "profileTraitIDs"
    private const val hobbyIDsKey = "profileHobbyIDs"
    private const val privacyConsentDateKey = "privacyConsentDate"

    const val minimumAllowedAge = 13

    /**
     * The onboarding flag lives only in standard; every other key is read and written through
     * prefs.
     */
    private val prefs: SharedPreferences = SharedDefaults.shared
    private val standard: SharedPreferences = SharedDefaults.standard

    val hasCompletedOnboarding: Boolean
        get() = standard.getBoolean(onboardingCompletedKey, false)

    val gender: UserGender?
        get() = UserGender.from(prefs.getString(genderKey, null))

    val profileAge: Int?
        get() {
            // Reading the age also deletes any legacy birthday entry and any stored age outside
            // 13..120, so this getter writes to preferences on every read.
            prefs.edit().remove(legacyBirthdayKey).apply()
            if (!prefs.contains(ageKey)) return null
            val value = prefs.getInt(ageKey, -1)
            if (value in minimumAllowedAge..120) return value
            prefs.edit().remove(ageKey).apply()
            return null
        }

    val selectedTraits: List<UserProfileOption>
        get() = selectedOptions(traitIDsKey, UserProfileCatalog.traits, limit = UserProfileCatalog.maxTraitSelectionCount)

    val selectedHobbies: List<UserProfileOption>
        get() = selectedOptions(hobbyIDsKey, UserProfileCatalog.hobbies, limit = UserProfileCatalog.maxHobbySelectionCount)

    val snapshot: UserProfileSnapshot
        get() {
            val facts = buildList {
                gender?.let { add(UserProfileFact("性别", it.title)) }
                profileAge?.let { add(UserProfileFact("年龄", "${it}岁")) }
                // A fact is added only when at least one stored ID still matches a catalog entry;
                // the names are joined in catalog order.
                selectedTraits.map { it.name }.takeIf { it.isNotEmpty() }?.let { add(UserProfileFact("希望展现的特质", it.joinToString("、"))) }
                selectedHobbies.map { it.name }.takeIf { it.isNotEmpty() }?.let { add(UserProfileFact("喜好", it.joinToString("、"))) }
            }
            return UserProfileSnapshot(facts)
        }

    fun completeOnboarding(gender: UserGender? = null, age: Int? = null) {
        setDemographics(gender = gender, age = age)
        // Consent time is stored as epoch milliseconds, and the onboarding flag is written after
        // it, in the other store.
        prefs.edit().putLong(privacyConsentDateKey, System.currentTimeMillis()).apply()
        standard.edit().putBoolean(onboardingCompletedKey, true).apply()
    }

    fun saveProfile(
        gender: UserGender?,
        age: Int?,
        traitIDs: List<String>? = null,
        hobbyIDs: List<String>? = null,
    ) {
        setDemographics(gender = gender, age = age)
        traitIDs?.let {
            // Unknown IDs are dropped and the rest are stored comma-joined in catalog order,
            // capped at the limit; a null list leaves the stored selection as it was, while an
            // empty list stores an empty string, which reads back as no selection.
            val valid = validIDs(it, UserProfileCatalog.traits).take(UserProfileCatalog.maxTraitSelectionCount)
            prefs.edit().putString(traitIDsKey, valid.joinToString(",")).apply()
        }
        hobbyIDs?.let {
            val valid = validIDs(it, UserProfileCatalog.hobbies).take(UserProfileCatalog.maxHobbySelectionCount)
            prefs.edit().putString(hobbyIDsKey, valid.joinToString(",")).apply()
        }
    }

    fun age(birthday: LocalDate, relativeTo: LocalDate = LocalDate.now()): Int {
        // Counts only whole years, so a birthday one day short of its 14th anniversary gives 13; a
        // future birthday would give a negative period and is clamped to 0.
        return Period.between(birthday, relativeTo).years.coerceAtLeast(0)
    }

    fun latestAllowedBirthday(relativeTo: LocalDate = LocalDate.now()): LocalDate {
        return relativeTo.minusYears(minimumAllowedAge.toLong())
    }

    fun zodiac(birthday: LocalDate): String {
        val month = birthday.monthValue
        val day = birthday.dayOfMonth
        val names = listOf("摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座")
        val boundaries = listOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)
        val index = month - 1
        // boundaries[index] is the first day of the next sign within that month: month 3, day 25
        // gives index 2, and 25 is not below 21, so the result is names[3]. The thirteenth name
        // lets late-December days map to the same sign as early January.
        return if (day < boundaries[index]) names[index] else names[month]
    }

    /** Builds a birthday matching the given age, keeping the month/day of [birthday] as far as valid calendar dates allow. */
    fun birthday(age: Int, birthday: LocalDate, relativeTo: LocalDate = LocalDate.now()): LocalDate {
        val month = birthday.monthValue
        val day = birthday.dayOfMonth
        var year = relativeTo.year - age
        val candidate = birthdayCandidate(month, day, year) ?: return birthday
        val currentAge = age(candidate, relativeTo)
        // Subtracting the age from the year is off by one when the month and day have not yet come
        // round in relativeTo's year, so the year is shifted once; for example, age 20 with a
        // later month yields age 19, then one year earlier gives 20.
        if (currentAge < age) {
            year -= 1
            birthdayCandidate(month, day, year)?.let { return it }
        } else if (currentAge > age) {
            year += 1
            birthdayCandidate(month, day, year)?.let { return it }
        }
        return candidate
    }

    private fun birthdayCandidate(month: Int, day: Int, year: Int): LocalDate? {
        // The day is clamped to the month's length, so February 29 becomes February 28 in a
        // non-leap year.
        return LocalDate.of(year, month, day.coerceAtMost(YearMonth.of(year, month).lengthOfMonth()))
    }

    private fun selectedOptions(key: String, catalog: List<UserProfileOption>, limit: Int): List<UserProfileOption> {
        // Empty pieces are dropped, so a missing or empty string yields no IDs, and duplicate IDs
        // collapse in the set.
        val ids = prefs.getString(key, null).orEmpty().split(",").filter { it.isNotEmpty() }.toSet()
        return catalog.filter { it.id in ids }.take(limit)
    }

    private fun validIDs(ids: List<String>, catalog: List<UserProfileOption>): List<String> {
        val allowed = ids.toSet()
        return catalog.map { it.id }.filter { it in allowed }
    }

    private fun setDemographics(gender: UserGender?, age: Int?) {
        val editor = prefs.edit()
        if (gender != null) editor.putString(genderKey, gender.name.lowercase()) else editor.remove(genderKey)
        editor.remove(legacyBirthdayKey)
        // A null or out-of-range age removes any stored age instead of keeping the old one, just
        // as a null gender removes the gender; all changes go out in one apply.
        if (age != null && age in minimumAllowedAge..120) editor.putInt(ageKey, age) else editor.remove(ageKey)
        editor.apply()
    }
}
