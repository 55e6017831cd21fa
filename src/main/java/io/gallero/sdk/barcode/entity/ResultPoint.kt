package io.gallero.sdk.barcode.entity

import android.os.Parcel
import android.os.Parcelable

import kotlin.math.sqrt

import kotlinx.android.parcel.Parcelize

/**
 * Encapsulates a point of interest in an image containing a barcode. Typically, this
 * would be the location of a finder pattern or the corner of the barcode, for example.
 */
class ResultPoint(val posX: Float, val posY: Float) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResultPoint> {
            // Reads posX then posY, the order writeToParcel uses.
            override fun createFromParcel(parcel: Parcel) = ResultPoint(
                    posX = parcel.readFloat(),
                    posY = parcel.readFloat()
            )

            override fun newArray(size: Int) = arrayOfNulls<ResultPoint>(size)
        }

        /**
         * Orders an array of three ResultPoints in an order [A,B,C] such that AB is less than AC
         * and BC is less than AC, and the angle between BC and BA is less than 180 degrees.
         *
         * @param patterns array of three `ResultPoint` to order
         */
        @JvmStatic
        fun orderBestPatterns(patterns: Array<ResultPoint>) {

            // Find distances between pattern centers
            val zeroOneDistance = distance(patterns[0], patterns[1])
            val oneTwoDistance = distance(patterns[1], patterns[2])
            val zeroTwoDistance = distance(patterns[0], patterns[2])

            // B is the point facing the longest side, i.e. the one that is not an end of it. On
            // equal distances the earlier branch wins. Example: (0,0), (10,0), (0,10) give zeroOneDistance =
            // 10, oneTwoDistance ≈ 14.14, zeroTwoDistance = 10, so B = (0,0).
            var pointA: ResultPoint
            val pointB: ResultPoint
            var pointC: ResultPoint
            // Assume one closest to other two is B; A and C will just be guesses at first
            if (oneTwoDistance >= zeroOneDistance && oneTwoDistance >= zeroTwoDistance) {
                pointB = patterns[0]
                pointA = patterns[1]
                pointC = patterns[2]
            } else if (zeroTwoDistance >= oneTwoDistance && zeroTwoDistance >= zeroOneDistance) {
                pointB = patterns[1]
                pointA = patterns[0]
                pointC = patterns[2]
            } else {
                pointB = patterns[2]
                pointA = patterns[0]
                pointC = patterns[1]
            }

            // Use cross product to figure out whether A and C are correct or flipped.
            // This asks whether BC x BA has a positive z component, which is the arrangement
            // we want for A, B, C. If it's negative, then we've got it flipped around and
            // should swap A and C.
            if (crossProduct(pointA, pointB, pointC) < 0.0f) {
                // Continuing the example, A = (10,0), B = (0,0), C = (0,10) give a cross product
                // of 0*0 - 10*10 = -100, so A and C swap.
                val temp = pointA
                pointA = pointC
                pointC = temp
            }

            // The array is reordered in place, and only indices 0 to 2 are read or written.
            patterns[0] = pointA
            patterns[1] = pointB
            patterns[2] = pointC
        }

        /**
         * @param pattern1 first pattern
         * @param pattern2 second pattern
         * @return distance between two points
         */
        @JvmStatic
        fun distance(pattern1: ResultPoint, pattern2: ResultPoint) =
                distanceBetween(pattern1.posX, pattern1.posY, pattern2.posX, pattern2.posY)

        /**
         * Returns the z component of the cross product between vectors BC and BA.
         */
        @JvmStatic
        private fun crossProduct(pointA: ResultPoint, pointB: ResultPoint, pointC: ResultPoint): Float {
            // The sign gives the turn from BC to BA. Example: B = (0,0), C = (10,0), A = (0,10)
            // gives 10*10 - 0*0 = 100.
            val bX = pointB.posX
            val bY = pointB.posY
            return (pointC.posX - bX) * (pointA.posY - bY) - (pointC.posY - bY) * (pointA.posX - bX)
        }

        /**
         * Euclidean distance in Float. Example: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
         */
        @JvmStatic
        fun distanceBetween(aX: Float, aY: Float, bX: Float, bY: Float): Float {
            val x = aX - bX
            val y = aY - bY
            return sqrt(x * x + y * y)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeFloat(posX)
            writeFloat(posY)
        }
    }
}
