// Stand-in for ML Kit's Chinese recognizer options, which no registry here serves: they select
// tesseract's simplified-Chinese data.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val tesseractLanguages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
