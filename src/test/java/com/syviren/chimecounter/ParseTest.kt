/*
 * Tests the Parse combinators. Each returns a result carrying a value and the unread rest in
 * mRest, or an error text in mError. Id matches a regex after skipping leading space. The other
 * combinators build choice, sequence, delimited lists, repetition and wrapping out of Ids.
 */
package com.syviren.chimecounter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ParseTest {

    /**
     * The names given here appear in the error texts, as in "Unable to match DIGITS".
     */
    private val digits = Parse.Id("DIGITS", "\\d+")
    private val comma = Parse.Id("COMMA", ",")

    @Test
    fun idSkipsLeadingSpaceAndNamesWhatItMissed() {
        val r = digits.parse(" 12ab")
        assertEquals("12", r.result<String>())
        assertEquals("ab", r.mRest)
        assertEquals("Unable to match DIGITS in \"ab\".", digits.parse("ab").mError)
    }

    @Test
    fun oneOfTakesTheFirstChoiceThatMatches() {
        // OneOf takes the first choice that matches in order, not the longest, so "a" wins over
        // "ab".
        val r = Parse.OneOf(arrayOf(Parse.Id("A", "a"), Parse.Id("AB", "ab"))).parse("abc")
        assertEquals("a", r.result<String>())
        assertEquals("bc", r.mRest)
        assertEquals("Unable to parse at \"x\".", Parse.OneOf(arrayOf(digits)).parse("x").mError)
    }

    @Test
    fun seqOfGivesValuesInOrderOrTheFirstFailure() {
        val seq = Parse.SeqOf(arrayOf(digits, comma, digits))
        assertArrayEquals(arrayOf<Any?>("1", ",", "2"), seq.parse("1,2x").result<Array<Any?>>())
        assertEquals("x", seq.parse("1,2x").mRest)
        // The failing part's own message comes through, and its quoted input still holds the space
        // before the 2.
        assertEquals("Unable to match COMMA in \" 2\".", seq.parse("1 2").mError)
    }

    @Test
    fun delimitedFailsOnATrailingDelimiter() {
        val list = Parse.Delimited<String>(digits, comma)
        assertEquals(listOf("1", "2"), list.parse("1,2").result<List<String>>())
        // A trailing comma fails the whole list, while an empty input gives an empty list.
        assertFalse(list.parse("1,2,").success())
        assertEquals(emptyList<String>(), list.parse("").result<List<String>>())
    }

    @Test
    fun repetitionAndWrappersKeepTheItemsValue() {
        assertEquals(emptyList<String>(), Parse.ZeroOrMore<String>(digits).parse("x").result<List<String>>())
        assertFalse(Parse.OneOrMore<String>(digits).parse("x").success())
        // Postfixed keeps the item's value and consumes the comma after it, so "1,2," is read
        // through to the end.
        assertEquals(listOf("1", "2"), Parse.OneOrMore<String>(Parse.Postfixed(digits, comma)).parse("1,2,").result<List<String>>())
        assertEquals("7", Parse.Prefixed(comma, digits).parse(",7").result<String>())
        val bracketed = Parse.Bracketed(comma, digits, comma).parse(",7,x")
        assertEquals("7", bracketed.result<String>())
        assertEquals("x", bracketed.mRest)
    }
}
