package com.alrezo.sinoman

import org.junit.Assert.assertEquals
import org.junit.Test

/** FormData's scores (through ScoringUtils) add up each answer of their form exactly once. */
class ScoringTest {
    /** Gives every Int field named [prefix]... its own power of two; returns the sum of those not in [notScored]. */
    private fun answers(data: FormData, prefix: String, vararg notScored: String): Int =
        FormData::class.java.declaredFields.filter { it.name.startsWith(prefix) }.withIndex().sumOf { (i, field) ->
            field.isAccessible = true
            field.setInt(data, 1 shl i)
            if (field.name in notScored) 0 else 1 shl i
        }

    @Test
    fun rtlhScoreSumsEveryRtlhAnswer() {
        val data = FormData()
        assertEquals(answers(data, "rtlh"), FormData.calculateRTLHScore(data))
    }

    @Test
    fun rusunScoreSumsTheAnswersButNotTheVulnerableMembersBitmask() {
        val data = FormData()
        assertEquals(answers(data, "rusun", "rusunVulnerableMembersBitmask"), FormData.calculateRusunScore(data))
    }
}
