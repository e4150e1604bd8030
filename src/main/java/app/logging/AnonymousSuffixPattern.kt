package app.logging

import java.util.regex.Pattern

// Matches trailing anonymous class suffixes such as "$1" or "$1$2".
internal val anonymousSuffixPattern: Pattern = Pattern.compile("(\\$\\d+)+$")
