/*
 * Converts a Long into Persian words. It splits the number into fifteen decimal digits, takes them
 * in groups of three from the top, and for each group appends its hundreds word, then its tens or
 * teen word, then its ones word, followed by the group's scale word. Four private lookup methods
 * each map a single digit to a word, and toWords joins the pieces with a space before the first
 * piece and the conjunction before each later one. Zero, negative values and values longer than
 * fifteen characters are handled before the digit pass, and the class keeps no state between
 * calls.
 */
package com.obviria.EnglishToSwallow.util;

import android.util.Log;

public class NumberToWords {
    // Spells out a number of up to 15 digits in Persian words.
    public String toWords(Long num) {
        // result is what gets returned; words is built up piece by piece, each piece prefixed by a
        // space when words is still empty and by the conjunction otherwise.
        String result = "";
        String words = "";
        // The limit counts characters of the decimal text, including a minus sign, so a negative
        // value with fifteen digits already gets the over-limit text; a null argument throws
        // NullPointerException here.
        if (num.toString().length() > 15)
        {
            result = "بالاتر از، بیلیون";
        }
        else if (num == 0)
        {
            // Zero needs its own case because every digit below would be 0 and the builder would
            // leave words empty.
            result = "صفر";
        }
        else if (num < 0)
        {
            // Negative values recurse on the magnitude and prefix the minus word, e.g. -42 becomes
            // that word plus the words for 42; the length check above has already rejected any
            // value whose magnitude could overflow on negation.
            result = "منفی " + toWords(-num);
        }
        else
        {
            // Each digit is (num % 10^(k+1) - num % 10^k) / 10^k, so for 4,321 ones is 1, tens is
            // 2, hundreds is 3 and thousands is 4.
            Long ones = (num % 10);
            Long tens = ((num % 100) - (num % 10)) / 10;
            Long hundreds = ((num % 1000) - (num % 100)) / 100;

            Long thousands = ((num % 10000) - (num % 1000)) / 1000;
            Long tenThousands = ((num % 100000) - (num % 10000)) / 10000;
            Long hundredThousands = ((num % 1000000) - (num % 100000)) / 100000;

            Long millions = ((num % 10000000) - (num % 1000000)) / 1000000;
            Long tenMillions = ((num % 100000000) - (num % 10000000)) / 10000000;
            Long hundredMillions = ((num % 1000000000) - (num % 100000000)) / 100000000;

            Long billions = ((num % 10000000000L) - (num % 1000000000)) / 1000000000;
            Long tenBillions = ((num % 100000000000L) - (num % 10000000000L)) / 10000000000L;
            Long hundredBillions = ((num % 1000000000000L) - (num % 100000000000L)) / 100000000000L;

            Long trillions = ((num % 10000000000000L) - (num % 1000000000000L)) / 1000000000000L;
            Long tenTrillions = ((num % 100000000000000L) - (num % 10000000000000L)) / 10000000000000L;
            Long hundredTrillions = ((num % 1000000000000000L) - (num % 100000000000000L)) / 100000000000000L;

            // The topmost digit never has anything before it, so it is appended with a plain space
            // and no conjunction.
            if (hundredTrillions > 0)
                words = words + " " + hundredsWord(hundredTrillions);

            // A tens digit of 1 means the group ends in 10 to 19, which is a single word, so the
            // ones digit is consumed here and skipped by the ones step that follows; the >= 0 test
            // holds for every digit of a non-negative number.
            if (tenTrillions == 1 && trillions >= 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + teensWord(trillions);
                }
                else
                {
                    words += " " + teensWord(trillions);
                }
            }

            if (tenTrillions > 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + tensWord(tenTrillions);
                }
                else
                {
                    words += " " + tensWord(tenTrillions);
                }

            }

            // The ones digit of this group is added only when it was not already folded into a
            // teen word.
            if (trillions > 0 && tenTrillions != 1)
            {
                if (num < 2000)
                {
                    words += " بیلیون";
                }
                else
                {
                    if(!words.equals("") && !words.equals(null))
                    {
                        words += " و " + onesWord(trillions);
                    }
                    else
                    {
                        words += " " + onesWord(trillions);
                    }

                }
            }

            // The scale word is appended once after the group's own words, and only if at least
            // one digit of the group is non-zero, so an all-zero group adds nothing.
            if ((trillions > 0 || tenTrillions > 0 || hundredTrillions > 0) && num >= 2000000)
            {
                words += " بیلیون";
            }

            // From here on, each group repeats the same hundreds, tens or teen, ones and scale
            // steps, one scale lower.
            if (hundredBillions > 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + hundredsWord(hundredBillions);
                }
                else
                {
                    words += " " + hundredsWord(hundredBillions);
                }

            }

            if (tenBillions == 1 && billions >= 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + teensWord(billions);
                }
                else
                {
                    words += " " + teensWord(billions);
                }
            }

            if (tenBillions > 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + tensWord(tenBillions);
                }
                else
                {
                    words += " " + tensWord(tenBillions);
                }
            }

            // Ones digit of the next group, following the same rule as the trillions group above.
            if (billions > 0 && tenBillions != 1)
            {
                if (num < 2000)
                {
                    words += " میلیارد";
                }
                else
                {
                    if(!words.equals("") && !words.equals(null))
                    {
                        words += " و " + onesWord(billions);
                    }
                    else
                    {
                        words += " " + onesWord(billions);
                    }
                }
            }

            if ((billions > 0 || tenBillions > 0 || hundredBillions > 0) && num >= 2000000)
            {
                words += " میلیارد";
            }

            // Millions group: same steps as the groups above.
            if (hundredMillions > 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + hundredsWord(hundredMillions);
                }
                else
                {
                    words += " " + hundredsWord(hundredMillions);
                }

            }

            if (tenMillions == 1 && millions >= 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + teensWord(millions);
                }
                else
                {
                    words += " " + teensWord(millions);
                }
            }

            if (tenMillions > 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + tensWord(tenMillions);
                }
                else
                {
                    words += " " + tensWord(tenMillions);
                }
            }

            if (millions > 0 && tenMillions != 1)
            {
                if (num < 2000)
                {
                    words += " میلیون";
                }
                else
                {
                    if(!words.equals("") && !words.equals(null))
                    {
                        words += " و " + onesWord(millions);
                    }
                    else
                    {
                        words += " " + onesWord(millions);
                    }
                }
            }

            // This group's threshold is 1,000,000, whereas the two higher groups test 2,000,000;
            // with a non-zero digit in any of these groups the number is already past either
            // threshold.
            if ((millions > 0 || tenMillions > 0 || hundredMillions > 0) && num >= 1000000)
            {
                words += " میلیون";
            }

            // Thousands group: same steps as the groups above, except for the special handling of
            // a leading 1.
            if (hundredThousands > 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + hundredsWord(hundredThousands);
                }
                else
                {
                    words += " " + hundredsWord(hundredThousands);
                }

            }

            if (tenThousands == 1 && thousands >= 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + teensWord(thousands);
                }
                else
                {
                    words += " " + teensWord(thousands);
                }
            }

            if (tenThousands > 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + tensWord(tenThousands);
                }
                else
                {
                    words += " " + tensWord(tenThousands);
                }
            }

            // For 1,000 to 1,999 the ones word is dropped and only the scale word is written, so
            // 1,500 becomes the thousand word, then the conjunction and the five-hundred word,
            // rather than one thousand and five hundred.
            if (thousands > 0 && tenThousands != 1)
            {
                if (num < 2000)
                {
                    words += " هزار";
                }
                else
                {
                    if(!words.equals("") && !words.equals(null))
                    {
                        words += " و " + onesWord(thousands);
                    }
                    else
                    {
                        words += " " + onesWord(thousands);
                    }
                }
            }

            // The num >= 2000 test keeps the 1,000 to 1,999 case from getting a second scale word.
            // For 2,500 this adds the scale after the two word, and for 3,000,000 the all-zero
            // thousands group adds nothing.
            if ((thousands > 0 || tenThousands > 0 || hundredThousands > 0) && num >= 2000)
            {
                words += " هزار";
            }

            // The last group's hundreds, tens and ones carry no scale word.
            if (hundreds > 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + hundredsWord(hundreds);
                }
                else
                {
                    words += " " + hundredsWord(hundreds);
                }

            }

            // Example: for 1,015, the thousand word is written first, then this branch adds the
            // conjunction and the fifteen word.
            if (tens == 1 && ones >= 0)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + teensWord(ones);
                }
                else
                {
                    words += " " + teensWord(ones);
                }
            }

            if (tens > 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + tensWord(tens);
                }
                else
                {
                    words += " " + tensWord(tens);
                }
            }

            // A final ones digit is written only when it was not folded into a teen word above.
            if (ones > 0 && tens != 1)
            {
                if(!words.equals("") && !words.equals(null))
                {
                    words += " و " + onesWord(ones);
                }
                else
                {
                    words += " " + onesWord(ones);
                }
            }
            // Logs the assembled text before trimming, so it still has the leading space from the
            // first piece.
            Log.i("Log","Total Is: "+words);
            // The first piece was added with a leading space, and this trim removes it.
            words = words.trim();

            // Drop a leading conjunction left over from the first group
            if (words.startsWith("و"))
                words = words.substring(2, words.length());

            // Trim again in case removing the conjunction left a space at the start.
            words = words.trim();
            result = words;
        }
        // Every path above assigns result exactly once.
        return result;
    }

    /**
     * Maps a ones digit to the word for ten plus that digit; 0 gives the word for ten itself, so
     * numbers ending in 10 also use this method. Values outside 0 to 9 give an empty string.
     */
    private String teensWord(Long ones) {
        String word = "";
        switch (ones.intValue()) {
            case 1:
                word = ("یازده");
                break;
            case 2:
                word = ("دوازده");
                break;
            case 3:
                word = ("سیزده");
                break;
            case 4:
                word = ("چهارده");
                break;
            case 5:
                word = ("پانزده");
                break;
            case 6:
                word = ("شانزده");
                break;
            case 7:
                word = ("هفده");
                break;
            case 8:
                word = ("هجده");
                break;
            case 9:
                word = ("نوزده");
                break;
            case 0:
                word = ("ده");
                break;
            default:
                break;
        }
        return word;
    }
    /**
     * Maps a digit to its hundreds word; 0 and values outside 0 to 9 give an empty string.
     */
    private String hundredsWord(Long number) {
        String word = "";
        switch (number.intValue()) {
            case 1:
                word = ("صد");
                break;
            case 2:
                word = ("دویست");
                break;
            case 3:
                word = ("سیصد");
                break;
            case 4:
                word = ("چهارصد");
                break;
            case 5:
                word = ("پانصد");
                break;
            case 6:
                word = ("ششصد");
                break;
            case 7:
                word = ("هفتصد");
                break;
            case 8:
                word = ("هشتصد");
                break;
            case 9:
                word = ("نهصد");
                break;
            case 0:
                word = ("");
                break;
            default:
                break;
        }
        return word;
    }

    /**
     * Maps a digit to its tens word; toWords calls it only for digits of 2 or more, since 1 goes
     * through teensWord. 0 gives an empty string.
     */
    private String tensWord(Long number) {
        String word = "";
        switch (number.intValue()) {
            case 1:
                word = ("ده");
                break;
            case 2:
                word = ("بیست");
                break;
            case 3:
                word = ("سی");
                break;
            case 4:
                word = ("چهل");
                break;
            case 5:
                word = ("پنجاه");
                break;
            case 6:
                word = ("شصت");
                break;
            case 7:
                word = ("هفتاد");
                break;
            case 8:
                word = ("هشتاد");
                break;
            case 9:
                word =("نود");
                break;
            case 0:
                word = ("");
                break;
            default:
                break;
        }
        return word;
    }

    /**
     * Maps a digit to its ones word; 0 and values outside 0 to 9 give an empty string.
     */
    private String onesWord(Long ones) {
        String word = "";
        switch (ones.intValue()) {
            case 1:
                word = ("یک");
                break;
            case 2:
                word = ("دو");
                break;
            case 3:
                word = ("سه");
                break;
            case 4:
                word = ("چهار");
                break;
            case 5:
                word = ("پنج");
                break;
            case 6:
                word = ("شش");
                break;
            case 7:
                word = ("هفت");
                break;
            case 8:
                word = ("هشت");
                break;
            case 9:
                word = ("نه");
                break;
            case 0:
                word = ("");
                break;
            default:
                break;
        }
        return word;
    }
}
