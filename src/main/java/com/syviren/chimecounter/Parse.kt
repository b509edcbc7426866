/*
 * Builds small parser combinators over strings. Every parser takes the remaining input and returns
 * a Result that holds either an error message or a value plus the unconsumed rest. Token wraps a
 * regex that skips leading whitespace, and Id turns a token match into a string value. The other
 * IParser classes chain, repeat, choose among or surround sub-parsers by feeding each one's rest
 * into the next. Values nest as parsers nest: repetitions give lists, SeqOf gives an array, and
 * the bracketing and affix classes pass on only their item's value.
 */
package com.syviren.chimecounter

import java.util.regex.Matcher

class Parse {
    companion object {
        val TAG = "NumberPattern"
    }

    class Result {

        /**
         * Empty on success and non-empty on failure, since success() checks only this length, so
         * error("") would read as a success.
         */
        var mError : String

        private var mT : Any? = null

        /**
         * Input left after this parse, which the next parser in a chain receives; it is empty on
         * failure.
         */
        var mRest  : String

        constructor(err: String) {
            mError = err
            mRest = ""
        }

        constructor(t: Any, rest: String) {
            mError = ""
            mT = t
            mRest = rest
        }

        fun success() : Boolean {
            return mError.length == 0
        }

        fun resultObj() : Any? {
            return mT
        }

        /**
         * The cast is unchecked, so a mismatch between T and the stored value shows up as a
         * ClassCastException only where the caller uses the value as T.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> result(): T {
            return this.mT as T
        }

        override fun toString(): String {
            if (success()) {
                return "Success: " + mT.toString() + " \"" + mRest + "\""

            } else {
                return "Failed: " + mError
            }
        }

        companion object {
            fun success(t: Any, rest: String): Result {
                return Result(t, rest)
            }

            fun error(err: String) : Result {
                return Result(err)
            }
        }
    }

    class Token(
        pattern: String
    ) {
        /**
         * Group 1 is the token and group 2 is everything after it, with leading whitespace
         * dropped; for pattern \d+ and input "  42 abc", match gives ["42", " abc"]. A capturing
         * group inside pattern would take number 2 and shift the rest to group 3.
         */
        private var mRegex = (
                "\\A\\s*(" + pattern + ")(.*)\\z"
                ).toPattern()

        fun match(input: String?): Array<String>? {
            // matches() must cover the whole input, which the trailing (.*) allows; a null input
            // throws here through !!.
            val matcher: Matcher = mRegex.matcher(input!!)

            return if (matcher.matches()) {
                arrayOf(matcher.group(1).toString(), matcher.group(2).toString())
            } else {
                null
            }
        }

        override fun toString() : String {
            return mRegex.toString()
        }
    }

    interface IParser {
        fun parse(s: String): Result
    }

    open class Id(
        val mName    : String,
        pattern : String
    ) : IParser {

        private var mToken: Token

        init {
            mToken = Token(pattern)
        }

        override fun parse(s: String): Result {
            val match: Array<String>? = mToken.match(s)
            return if (match == null) {
                // mName is used only in this message; a success carries the matched text as a
                // String.
                Result.error("Unable to match " + mName + " in \"" + s + "\".")
            } else {
                Result.success(match[0], match[1])
            }
        }
    }

    open class ZeroOrMore<U>(
        val mItemParser: IParser
    ) : IParser {

        /**
         * Always succeeds: it applies the item parser until that parser fails and discards the
         * final failure, so no match gives an empty list with s as the rest.
         */
        override fun parse(s: String): Result {
            val rval: MutableList<U?> = mutableListOf()
            var rest: String = s
            var result: Result = mItemParser.parse(rest)
            while (result.success()) {
                rval.add(result.result())
                rest = result.mRest
                result = mItemParser.parse(rest)
            }

            return Result.success(rval, rest)
        }

    }

    open class OneOrMore<U>(
        val mItemParser: IParser
    ) : IParser {

        /**
         * Works like ZeroOrMore, except the first item must match; if it does not, that failure is
         * returned unchanged.
         */
        override fun parse(s: String): Result {
            var result: Result = mItemParser.parse(s)
            if (!result.success()) {
                return result
            } else {
                val rval: MutableList<U?> = mutableListOf()
                rval.add(result.result())
                var rest = result.mRest
                result = mItemParser.parse(rest)
                while (result.success()) {
                    rval.add(result.result())
                    rest = result.mRest
                    result = mItemParser.parse(rest)
                }

                return Result.success(rval, rest)
            }
        }
    }

    open class Prefixed(
        val mPrefix: IParser,
        val mItem: IParser
    ) : IParser {

        /**
         * The prefix's value is dropped, and the result is exactly the item's, including its
         * failure.
         */
        override fun parse(s: String): Result {
            val result: Result = mPrefix.parse(s)
            if (!result.success()) {
                return result
            }
            val rest = result.mRest

            return mItem.parse(rest)
        }

    }

    open class Postfixed(
        val mItem: IParser,
        val mPostfix: IParser
    ) : IParser {

        override fun parse(s: String): Result {
            var result: Result = mItem.parse(s)
            if (!result.success()) {
                return result
            }

            val itemResult = result
            val rest = result.mRest

            result = mPostfix.parse(rest)

            if (result.success()) {
                // Keeps the item's value but takes the rest left after the postfix; the !! holds
                // because a successful Result is always built with a non-null value.
                return Result.success(itemResult.resultObj()!!, result.mRest)
            }

            return result
        }
    }

    open class Bracketed(
        val mLeft: IParser,
        val mItem: IParser,
        val mRight: IParser
    ) : IParser {

        /**
         * Runs left, item and right in turn and stops at the first failure; only the item's value
         * survives, paired with the rest after the right parser.
         */
        override fun parse(s: String): Result {
            var result: Result = mLeft.parse(s)
            if (!result.success()) {
                return result
            }

            var rest = result.mRest
            result = mItem.parse(rest)
            if (!result.success()) {
                return result
            }

            val itemResult = result
            rest = result.mRest
            result = mRight.parse(rest)
            if (!result.success()) {
                return result
            }

            return Result.success(itemResult.resultObj()!!, result.mRest)
        }
    }

    open class OneOf(
        val mChoices: Array<IParser>
    ) : IParser {

        override fun parse(s: String): Result {
            // Choices are tried in array order on the same input, so an earlier choice that
            // matches wins over a later one that would consume more; the choices' own error
            // messages are dropped.
            for (choice in mChoices) {
                val result: Result = choice.parse(s)
                if (result.success()) {
                    return result
                }
            }

            return Result.error("Unable to parse at \"" + s + "\".")
        }
    }

    open class SeqOf(
        ordered: Array<IParser>
    ) : IParser {

        val mOrdered: Array<IParser> = ordered

        override fun parse(s: String): Result {
            var rest = s
            // Slot i holds the value of the i-th parser; on the first failure the partial array is
            // discarded and that failure is returned.
            val rval = arrayOfNulls<Any>(mOrdered.size)
            for (i in mOrdered.indices) {
                val result: Result = mOrdered[i].parse(rest)
                if (!result.success()) {
                    return result
                }
                rval[i] = result.resultObj()
                rest = result.mRest
            }

            return Result.success(rval, rest)
        }
    }

    open class Delimited<U>(
        val mItemParser: IParser,
        val mDelim: IParser
    ) : IParser {

        /**
         * Parses an item followed by any number of delimiter-item pairs. With digit items and
         * comma delimiters on "1,2 x", items 1 and 2 are collected, the delimiter then fails on "
         * x", and the list is returned with rest " x".
         */
        override fun parse(s: String): Result {
            var result: Result
            val rval: MutableList<U?> = mutableListOf()
            var rest: String = s

            result = mItemParser.parse(rest)

            while (result.success()) {
                rval.add(result.result())
                rest = result.mRest
                result = mDelim.parse(rest)
                if (result.success()) {
                    rest = result.mRest
                    result = mItemParser.parse(rest)
                } else {
                    return Result.success(rval, rest)
                }
            }

            // Reached only when an item fails. An empty list means the very first item failed,
            // which counts as an empty success; otherwise a delimiter matched but the item after
            // it did not, and that item's failure is returned.
            if (rval.size == 0) {
                return Result.success(rval, rest)
            } else {
                return result
            }
        }
    }
}
