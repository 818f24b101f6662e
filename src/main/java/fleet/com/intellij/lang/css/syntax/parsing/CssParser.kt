/*
 * Builds a CSS syntax tree through a SyntaxTreeBuilder by recursive descent, with one parse call
 * per root element type. A file root only packs every token into one collapsed lazy stylesheet. A
 * lazy stylesheet root parses the charset, imports, namespaces and ruleset list, but it skips each
 * declaration block by brace counting and collapses it. A declaration-block or page-block root
 * then parses the declarations, at-rules and nested rulesets inside that block. The parseInlineCss
 * flag switches parseDeclarationBlock between the skipping and parsing modes. isMediaFeature,
 * inKeyframesRuleset and _isSemicolonRequired are also flags: one parse method sets them and
 * methods further down the call chain read them. Speculative paths mark a position, read ahead and
 * then call rollbackTo, so a rejected alternative can be tried again from the same token.
 */
package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.emptySyntaxElementTypeSet
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesBinders

import fleet.com.intellij.lang.css.syntax.CssConstants
import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle.message
import fleet.com.intellij.lang.css.syntax.util.table.CssVendorSpecificPropertyUtil
import fleet.com.intellij.multiplatform.openapi.util.NlsContexts

import java.util.Locale

/**
 * Parser for CSS stylesheets and inline declaration blocks.
 */
open class CssParser(@JvmField protected val builder: SyntaxTreeBuilder) : CssParserBase {
    /**
     * When false, parseDeclarationBlock skips a block and collapses it instead of parsing it.
     * parse sets it for declaration-block and page-block roots. parseDeclarationBlock clears it
     * while it parses a body, so any block nested inside is collapsed again and parsed later on
     * its own.
     */
    private var parseInlineCss = false
    /**
     * Set only while parseKeyframes runs; it lets parseKeyframesSelector accept any identifier as
     * a keyframe selector, not only 'from' and 'to' before '{' or ','.
     */
    private var inKeyframesRuleset = false
    /**
     * Rewritten after each block item. It is false after a nested block, generic at-rule or page
     * margin rule, and true before a plain declaration. parseDeclarationBlock reads it through
     * isSemicolonRequired to decide whether a ';' must follow the item.
     */
    private var _isSemicolonRequired: Boolean = true
    @JvmField
    protected var isMediaFeature: Boolean = false
    @JvmField
    protected var blockDeclarationSeen: Boolean = false
    /**
     * Built with this parser so it reads and consumes the same token stream;
     * parseFunctionAcceptingMathExpressions calls it once for each comma-separated argument.
     */
    protected open val mathParser: CssMathParser = CssMathParser(this)

    /**
     * Open so a subclass can relax the ';' rule; the default reports the flag left by the item
     * parsed last.
     */
    protected open val isSemicolonRequired: Boolean
        get() = _isSemicolonRequired

    final override val tokenType: SyntaxElementType?
        get() = builder.tokenType

    /**
     * rawLookup counts whitespace and comment tokens, whereas lookAhead skips them. Checks that
     * need '(' to come right after a function token use the raw form, so nothing may sit in
     * between.
     */
    final override fun rawLookup(steps: Int): SyntaxElementType? {
        return builder.rawLookup(steps)
    }

    final override fun lookAhead(steps: Int): SyntaxElementType? {
        return builder.lookAhead(steps)
    }

    protected val tokenText: String? by builder::tokenText

    /**
     * Open, unlike addSingleToken, so a subclass can change what one step of consumption takes.
     * Most consumption in this class goes through it.
     */
    override fun addToken() {
        addSingleToken()
    }

    final override fun addSingleToken() {
        builder.advanceLexer()
    }

    final override fun createCompositeElement(): SyntaxTreeBuilder.Marker = builder.mark()
  
    protected open val fileElementType: SyntaxElementType
        get() = CssElementTypes.CSS_FILE

    protected open val stylesheetElementType: SyntaxElementType
        get() = CssElementTypes.CSS_STYLESHEET

    protected open val lazyStylesheetElementType: SyntaxElementType
        get() = CssElementTypes.CSS_LAZY_STYLESHEET

    protected open val pageBlockElementType: SyntaxElementType
        get() = CssElementTypes.CSS_PAGE_BLOCK

    protected open val declarationBlockElementType: SyntaxElementType
        get() = CssElementTypes.CSS_DECLARATION_BLOCK

    protected open val commentTokenTypes: SyntaxElementTypeSet
        get() = CssElementTypes.COMMENTS

    /**
     * Being lazy, it reads the open commentTokenTypes on first use and not during construction, so
     * an override's own state is already set up.
     */
    val commentsBeforeBinder: WhitespacesAndCommentsBinder by lazy {
      leadingCommentsBinder(WhitespacesBinders, commentTokenTypes)
    }

    open override fun parse(root: SyntaxElementType) {
        val rootMarker = createCompositeElement()
        // Read before any marker consumes input: a null token at the very start means the text
        // holds only whitespace and comments, and that changes the stylesheet's left binder.
        val hasCommentsAndWhitespacesOnly = tokenType == null

        when (root) {
            // File root: nothing is parsed yet. All tokens go into one marker, which is collapsed
            // into the lazy stylesheet type; parse can later take that type as a root.
            fileElementType -> {
                val stylesheet = createCompositeElement()
                while (tokenType != null) {
                    builder.advanceLexer()
                }

                stylesheet.collapse(lazyStylesheetElementType)
                val leftBinder = getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly)
                stylesheet.setCustomEdgeTokenBinders(leftBinder, WhitespacesBinders.greedyRightBinder())
            }
            // Lazy stylesheet root, the real top-level parse. The order is charset, then imports,
            // then namespaces, then the ruleset list, with SGML comment delimiters allowed between
            // the first parts and at the end.
            lazyStylesheetElementType -> {
                val stylesheet = createCompositeElement()
                parseCharset()
                skipSgmlCommentDelimiters(true)
                parseImportList()
                parseNamespaceList()
                parseRulesetList(false)
                skipSgmlCommentDelimiters(true)
                stylesheet.done(stylesheetElementType)

                val leftBinder = getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly)
                stylesheet.setCustomEdgeTokenBinders(leftBinder, WhitespacesBinders.greedyRightBinder())
            }
            // Page block root: a collapsed page block is expanded, and parsing with
            // pageBlockElementType allows margin rules among its declarations.
            pageBlockElementType -> {
                parseInlineCss = true
                parseDeclarationBlock(pageBlockElementType)
            }
            else -> {
                // Any other root, such as a collapsed declaration block, is parsed in full rather
                // than skipped again.
                parseInlineCss = true
                parseDeclarationBlock()
            }
        }

        rootMarker.done(root)
        // The root binds leading comments through commentsBeforeBinder and takes all trailing
        // whitespace through the greedy right binder.
        rootMarker.setCustomEdgeTokenBinders(commentsBeforeBinder, WhitespacesBinders.greedyRightBinder())
    }

    private fun getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly: Boolean) =
      if (hasCommentsAndWhitespacesOnly) EMPTY_BEFORE_WITH_MORE_THAN_ONE_WHITESPACE_R
      else WhitespacesBinders.greedyLeftBinder()

    /**
     * Open so a subclass can widen what counts as an identifier; the isIdent property, selector
     * parsing, terms and parseNumberTerm all go through it.
     */
    open fun isIdent(type: SyntaxElementType?): Boolean {
        return type === CssElementTypes.CSS_IDENT
    }

    final override val isIdent: Boolean
        get() = isIdent(tokenType)

    open protected val isOrToken: Boolean
        get() = (isIdent || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) && "or".equals(
                tokenText,
                true
        )

    open protected val isAndToken: Boolean
        get() = (isIdent || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) && "and".equals(
                tokenText,
                true
        )

    open protected val isNotToken: Boolean
        get() = (isIdent || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) && "not".equals(
                tokenText,
                true
        )

    protected open fun isSimpleSelectorStart(): Boolean {
        val tokenType = tokenType
        return isIdent(tokenType) || tokenType === CssElementTypes.CSS_ASTERISK || tokenType === CssElementTypes.CSS_AMPERSAND
    }

    /**
     * Tokens that can begin a selector: a simple-selector start, '.', '#', ':', '[', '|', or a
     * combinator from SELECTORS_HIERARCHY_TOKENS, so a relative selector such as '> a' is accepted
     * too.
     */
    open protected val isRulesetStart: Boolean
        get() {
            val type = tokenType
            return (isSimpleSelectorStart() || type === CssElementTypes.CSS_AMPERSAND
                    || type === CssElementTypes.CSS_PERIOD
                    || type === CssElementTypes.CSS_HASH
                    || type === CssElementTypes.CSS_COLON
                    || type === CssElementTypes.CSS_LBRACKET
                    || type === CssElementTypes.CSS_PIPE
                    || SELECTORS_HIERARCHY_TOKENS.contains(type))
        }

    val isDone: Boolean
        get() = tokenType == null

    /**
     * Marks an empty error at the current position and consumes nothing, so the caller must still
     * advance if it wants to get past the bad token.
     */
    protected fun createErrorElement(message: String) {
        createCompositeElement().error(message)
    }

    /**
     * Consumes the token only when it has the expected type. Otherwise the stream is left
     * untouched and an empty error built from the 'parsing.error.0.expected' message with the
     * given text is inserted.
     */
    protected fun addTokenOrError(expectedTokenType: SyntaxElementType, @NlsContexts.ParsingError message: String): Boolean {
        if (tokenType === expectedTokenType) {
            addSingleToken()
            return true
        }

        createErrorElement(CssSyntaxBundle.message("parsing.error.0.expected", message))
        return false
    }

    protected fun addSemicolonOrError() {
        addTokenOrError(CssElementTypes.CSS_SEMICOLON, "';'")
    }

    /**
     * Unlike the isIdent property, this checks for CSS_IDENT exactly, so a token type that only an
     * overridden isIdent accepts still gets an identifier error here.
     */
    override fun addIdentOrError(): Boolean {
        if (tokenType === CssElementTypes.CSS_IDENT) {
            addSingleToken()
            return true
        }

        createErrorElement(message("parsing.error.identifier.expected"))
        return false
    }

    protected fun addRParenOrError() {
        addTokenOrError(CssElementTypes.CSS_RPAREN, "')'")
    }

    /**
     * Skips '<!--' (CDO) and '-->' (CDC) tokens. With parseInnerStylesheet true it consumes a run
     * of them and stops at the first other token, but a CDC right after a CDO ends the call
     * without being consumed and is taken by the next call. With false, once a CDO is seen,
     * everything up to and including the next CDC is consumed as raw tokens, so a commented-out
     * stretch inside a block gets no tree structure.
     */
    protected fun skipSgmlCommentDelimiters(parseInnerStylesheet: Boolean) {
        var seenCDO = false
        while (!this.isDone) {
            val tokenType = tokenType
            if (tokenType !== CssElementTypes.CSS_CDO && tokenType !== CssElementTypes.CSS_CDC
                    && (parseInnerStylesheet || !seenCDO)) {
                return
            }

            if (tokenType === CssElementTypes.CSS_CDO) {
                seenCDO = true
            } else if (tokenType === CssElementTypes.CSS_CDC && seenCDO) {
                if (!parseInnerStylesheet) addToken()
                return
            }

            addToken()
        }
    }
  
    /**
     * Loops over items until input ends or an item declines; stopOnRBrace lets a caller end the
     * list at '}'. Between items, SGML delimiters are skipped in inner-stylesheet mode.
     */
    protected fun parseRulesetList(stopOnRBrace: Boolean) {
        val rulesetList = createCompositeElement()

        var endedWithCdc = false
        while (!this.isDone) {
            if (!this.parseRulesetListItem(stopOnRBrace)) {
                break
            }
            if (builder.tokenType === CssElementTypes.CSS_CDC && builder.lookAhead(1) == null) {
                // a trailing CDC is added after the ruleset list is closed
                endedWithCdc = true
                break
            }
            skipSgmlCommentDelimiters(true)
        }

        rulesetList.done(CssElementTypes.CSS_RULESET_LIST)
        // The list takes leading comments through commentsBeforeBinder and trailing whitespace
        // greedily.
        rulesetList.setCustomEdgeTokenBinders(commentsBeforeBinder, WhitespacesBinders.greedyRightBinder())

        if (endedWithCdc)
            addToken();
    }

    /**
     * Returns false only at the end of input or, with stopOnRBrace, at '}'. Any other token that
     * no rule takes is consumed, except a CDC, which is left for skipSgmlCommentDelimiters, so the
     * caller's loop always moves on. A stray '}' becomes its own error element containing the
     * brace. Other stray tokens get a builder error, unless parseInlineCss is set, and are then
     * consumed.
     */
    protected open fun parseRulesetListItem(stopOnRBrace: Boolean): Boolean {
        // A bare '{…}' at stylesheet level is taken as a collapsed declaration block only while
        // parseInlineCss is false.
        if (parseCharset() || parseStylesheetItem() || !this.parseInlineCss && this.parseDeclarationBlock()) {
            return true
        }

        if (this.isDone || stopOnRBrace && tokenType === CssElementTypes.CSS_RBRACE) {
            return false
        }
        if (tokenType !== CssElementTypes.CSS_CDC) {
            if (!parseInlineCss && tokenType === CssElementTypes.CSS_RBRACE) {
                val errorElement = createCompositeElement()
                addToken()
                errorElement.error(message("parsing.error.opening.brace.expected"))
            } else {
                if (!parseInlineCss) {
                    builder.error(message("parsing.error.unexpected.token"))
                }
                addToken()
            }
        }

        return true
    }

    open protected fun isExpectedTokenAfterDeclarationBlock(): Boolean {
        return this.parseInlineCss
    }

    private fun parseCharset(): Boolean {
        if (tokenType !== CssElementTypes.CSS_CHARSET_SYM) {
            return false
        }
        val charset = createCompositeElement()
        addToken()
        parseCssString()
        addSemicolonOrError()
        charset.done(CssElementTypes.CSS_CHARSET)
        return true
    }

    protected fun parseValueAtRule(): Boolean {
        if (tokenType !== CssElementTypes.CSS_VALUE_SYM) {
            return false
        }

        val valueAtRule = createCompositeElement()

        addToken() // @value
        if (!parseValueImport()) {
            parseValueDeclaration()
        }

        addTokenOrError(CssElementTypes.CSS_SEMICOLON, "';'")
        valueAtRule.done(CssElementTypes.CSS_VALUE_RULE)
        return true
    }

    private fun parseValueImport(): Boolean {
        if (isDone) {
            return false
        }

        val temp = createCompositeElement()
        addToken()
        while (!this.isDone && tokenType !== CssElementTypes.CSS_SEMICOLON) {
            if (tokenType === CssElementTypes.CSS_IDENT && "from" == tokenText) {
                addToken()
                val next = tokenType
                if (next === CssElementTypes.CSS_STRING_TOKEN || next === CssElementTypes.CSS_IDENT) {
                    temp.rollbackTo()
                    doParseValueImport()
                    return true
                }
            }
            addToken()
        }
        // retry as value declaration
        temp.rollbackTo()
        return false
    }

    /**
     * Expects an optional '(' alias list ')', then 'from', then a path that is a string or an
     * ident. When 'from' is missing it reports that once and skips to a later 'from' if one comes
     * before ';'. If no 'from' comes, it closes the element without a path.
     */
    private fun doParseValueImport() {
        val valueImport = createCompositeElement()
        val paren = tokenType === CssElementTypes.CSS_LPAREN
        if (paren) {
            addToken()
        }
        if (tokenType === CssElementTypes.CSS_IDENT) {
            parseValueImportedAliasList()
            if (paren) {
                addTokenOrError(CssElementTypes.CSS_RPAREN, "')'")
            }
        } else {
            createErrorElement(message("parsing.error.identifier.expected"))
        }

        if (tokenType === CssElementTypes.CSS_IDENT && "from" == tokenText) {
            addToken()
        } else {
            createErrorElement(message("parsing.error.from.expected"))

            // skip up to 'from' if possible
            while (!isDone && tokenType !== CssElementTypes.CSS_SEMICOLON && (tokenType !== CssElementTypes.CSS_IDENT || "from" != tokenText)) {
                addToken()
            }
            if (tokenType !== CssElementTypes.CSS_IDENT || "from" != tokenText) {
                valueImport.done(CssElementTypes.CSS_VALUE_IMPORT)
                return
            }
            addToken()
        }
        val tokenType = tokenType
        if (tokenType === CssElementTypes.CSS_STRING_TOKEN) {
            parseCssString()
        } else if (tokenType === CssElementTypes.CSS_IDENT) {
            addToken()
        } else {
            createErrorElement(message("parsing.error.file.path.expected"))
        }
        valueImport.done(CssElementTypes.CSS_VALUE_IMPORT)
    }

    /**
     * The list element is produced even when no alias starts here. After each comma another alias
     * is required: 'a, b,' ends with an identifier error after the last comma.
     */
    private fun parseValueImportedAliasList() {
        val list = createCompositeElement()
        if (parseValueImportedAlias()) {
            while (true) {
                if (tokenType !== CssElementTypes.CSS_COMMA) {
                    break
                }
                addToken()
                if (!parseValueImportedAlias()) {
                    createErrorElement(message("parsing.error.identifier.expected"))
                    break
                }
            }
        }

        list.done(CssElementTypes.CSS_VALUE_IMPORTED_ALIAS_LIST)
    }

    /**
     * One imported name with an optional rename, as in 'primary as main'. 'as' must be exactly
     * lowercase, and the identifier after it is required.
     */
    private fun parseValueImportedAlias(): Boolean {
        if (tokenType !== CssElementTypes.CSS_IDENT) {
            return false
        }
        val element = createCompositeElement()
        addToken()

        if (tokenType === CssElementTypes.CSS_IDENT && "as" == tokenText) {
            addToken()
            addIdentOrError()
        }

        element.done(CssElementTypes.CSS_VALUE_IMPORTED_ALIAS)
        return true
    }

    /**
     * The value is a single CSS_STRING only when a string token is followed by ';'. Anything else,
     * such as 'red, blue', is kept as raw tokens up to ';' inside CSS_VALUE_VALUE. The colon is
     * optional.
     */
    private fun parseValueDeclaration() {
        val valueDecl = createCompositeElement()
        addIdentOrError()

        if (tokenType === CssElementTypes.CSS_COLON) {
            addToken()
        }

        val valueValue = createCompositeElement()

        if (tokenType === CssElementTypes.CSS_STRING_TOKEN
                && lookAhead(1) === CssElementTypes.CSS_SEMICOLON) {
            parseCssString()
        } else {
            while (!isDone && tokenType !== CssElementTypes.CSS_SEMICOLON) {
                addToken()
            }
        }

        valueValue.done(CssElementTypes.CSS_VALUE_VALUE)

        valueDecl.done(CssElementTypes.CSS_VALUE_DECLARATION)
    }

    /**
     * Unknown at-keywords start in flat mode; the private overload retries in nested mode when
     * that fails.
     */
    protected fun parseGenericAtRule(): Boolean {
        return parseGenericAtRule(
                CssElementTypes.CSS_ATKEYWORD,
                CssElementTypes.CSS_GENERIC_AT_RULE,
                false
        )
    }

    private fun parseGenericAtRule(
            atKeywordElementType: SyntaxElementType,
            atRuleElementType: SyntaxElementType,
            withNestedRulesets: Boolean
    ): Boolean {
        if (tokenType !== atKeywordElementType) {
            return false
        }

        val atRule = createCompositeElement()
        addToken()

        while (!isDone) {
            if (tokenType === CssElementTypes.CSS_LBRACE || tokenType === CssElementTypes.CSS_RBRACE || tokenType === CssElementTypes.CSS_ATKEYWORD) {
                break
            }

            if (tokenType === CssElementTypes.CSS_SEMICOLON) {
                addToken()
                atRule.done(atRuleElementType)
                return true
            }
            addToken()
        }

        if (withNestedRulesets) {
            if (tokenType === CssElementTypes.CSS_LBRACE) {
                parseDeclarationBlock()
            }
        } else if (!parseDeclarationBlock() || builder.rawLookup(-1) != CssElementTypes.CSS_RBRACE) {
            atRule.rollbackTo()
            return parseGenericAtRule(atKeywordElementType, atRuleElementType, true)
        }

        atRule.done(atRuleElementType)
        return true
    }

    /**
     * The keyword must be followed directly by the block. Prelude tokens are not consumed here, so
     * when blocks are being skipped, any other token after the keyword leaves the rule without a
     * body.
     */
    protected fun parseSimpleAtRule(atRuleSym: SyntaxElementType, resultElementType: SyntaxElementType): Boolean {
        if (tokenType !== atRuleSym) {
            return false
        }

        val element = createCompositeElement()
        addToken()
        parseDeclarationBlock()
        element.done(resultElementType)
        return true
    }

    protected fun parseAllSimpleAtRules(): Boolean {
        return parseFontFace() || parseViewPort()
    }

    private fun parseFontFace(): Boolean {
        return parseSimpleAtRule(CssElementTypes.CSS_FONTFACE_SYM, CssElementTypes.CSS_FONTFACE)
    }

    private fun parseViewPort(): Boolean {
        return parseSimpleAtRule(CssElementTypes.CSS_VIEWPORT_SYM, CssElementTypes.CSS_VIEWPORT)
    }

    /**
     * A bad name is absorbed up to '{' or '}' into one error. Inside the braces, keyframe rulesets
     * repeat until '}' or until one fails, with SGML delimiters skipped around them.
     * inKeyframesRuleset stays set for the whole rule and is cleared afterwards.
     */
    protected fun parseKeyframes(): Boolean {
        if (tokenType !== CssElementTypes.CSS_KEYFRAMES_SYM) {
            return false
        }

        inKeyframesRuleset = true
        val keyframes = createCompositeElement()

        addToken()
        if (!parseKeyframesName()) {
            val error = createCompositeElement()
            while (!this.isDone && tokenType !== CssElementTypes.CSS_LBRACE && tokenType !== CssElementTypes.CSS_RBRACE) {
                addToken()
            }
            error.error(message("parsing.error.invalid.keyframes.name"))
        }

        if (addTokenOrError(CssElementTypes.CSS_LBRACE, "'{'")) {
            skipSgmlCommentDelimiters(false)
            while (!isDone && tokenType !== CssElementTypes.CSS_RBRACE) {
                val rulesetParsingResult = parseKeyframesRuleset()
                skipSgmlCommentDelimiters(false)
                if (!rulesetParsingResult) {
                    break
                }
            }
            addTokenOrError(CssElementTypes.CSS_RBRACE, "'}'")
        }

        keyframes.done(CssElementTypes.CSS_KEYFRAMES_RULE)
        inKeyframesRuleset = false

        return true
    }

    /**
     * Accepts an ident, a string, or a colon form. That form is ':', a function token, one more
     * token, an optional ident and ')'. When lookAhead(3) is already ')', addIdentOrError reports
     * the missing name without consuming anything, and the last addToken takes the ')'.
     */
    open protected fun parseKeyframesName(): Boolean {
        if (this.isIdent) {
            return addIdentOrError()
        }

        if (parseCssString()) {
            return true
        }

        if (tokenType === CssElementTypes.CSS_COLON
                && lookAhead(1) === CssElementTypes.CSS_FUNCTION_TOKEN
                && (lookAhead(3) === CssElementTypes.CSS_RPAREN || (lookAhead(3) === CssElementTypes.CSS_IDENT && lookAhead(4) === CssElementTypes.CSS_RPAREN))) {
            addToken()
            addToken()
            addToken()
            addIdentOrError()
            addToken()
            return true
        }

        return false
    }

    /**
     * Succeeds only when both a keyframe selector list and a block parse. If selectors parse but
     * no block follows, the tokens up to '{' or '}' become an error. The ruleset marker is then
     * dropped, so the selectors and the error stay as loose children, and false ends the keyframes
     * loop. When no selector parses, nothing is consumed.
     */
    open protected fun parseKeyframesRuleset(): Boolean {
        val ruleset = createCompositeElement()

        var result = false
        if (parseKeyframeSelectorList()) {
            if (parseDeclarationBlock()) {
                result = true
            } else {
                val error = createCompositeElement()
                while (!isDone && tokenType !== CssElementTypes.CSS_LBRACE && tokenType !== CssElementTypes.CSS_RBRACE) {
                    addToken()
                }
                error.error(message("parsing.error.keyframe.block.expected"))
            }
        }

        if (result) {
            ruleset.done(CssElementTypes.CSS_RULESET)
        } else {
            ruleset.drop()
        }

        return result
    }

    private fun parseImportList() {
        if (!canStartImportList(tokenType)) {
            return
        }
        val importList = createCompositeElement()
        while (parseImport() || parseLayer()) {
            skipSgmlCommentDelimiters(true)
        }
        importList.done(CssElementTypes.CSS_IMPORT_LIST)
        importList.setCustomEdgeTokenBinders(commentsBeforeBinder, null)
    }

    protected fun parseNamespaceList(): Boolean {
        if (tokenType !== CssElementTypes.CSS_NAMESPACE_SYM) {
            return false
        }

        val namespaceList = createCompositeElement()
        while (parseNamespace()) {
            skipSgmlCommentDelimiters(true)
        }

        namespaceList.done(CssElementTypes.CSS_NAMESPACE_LIST)
        return true
    }

    protected fun parseNamespace(): Boolean {
        if (tokenType !== CssElementTypes.CSS_NAMESPACE_SYM) {
            return false
        }

        val namespace = createCompositeElement()
        addToken()
        parseNamespaceName()

        if (!parseUriOrString()) {
            createErrorElement(message("parsing.error.url.or.string.expected"))
        }
        addSemicolonOrError()
        namespace.done(CssElementTypes.CSS_NAMESPACE)
        return true
    }

    open protected fun parseNamespaceName(): Boolean {
        if (this.isIdent) {
            return addIdentOrError()
        }

        return false
    }

    protected fun parseUriOrString(): Boolean {
        return parseUri() || this.parseCssString()
    }

    /**
     * Wraps one string token in a CSS_STRING element, so strings in terms, imports and attribute
     * values share one node type.
     */
    open protected fun parseCssString(): Boolean {
        if (tokenType !== CssElementTypes.CSS_STRING_TOKEN) {
            return false
        }

        val string = createCompositeElement()
        addToken()
        string.done(CssElementTypes.CSS_STRING)
        return true
    }

    open protected fun parseImportReference(): Boolean {
        return parseUriOrString()
    }

    open protected fun parseImport(): Boolean {
        if (tokenType !== CssElementTypes.CSS_IMPORT_SYM) {
            return false
        }

        val anImport = createCompositeElement()
        addToken()

        if (!parseImportReference()) {
            createErrorElement(message("parsing.error.url.or.string.expected"))
        }

        // tailwindcss
        parseTailwindCssFunctions()

        parseImportLayer()

        // tailwindcss
        parseTailwindCssFunctions()

        parseImportSupportsCondition()

        if (tokenType !== CssElementTypes.CSS_SEMICOLON) {
            parseMediumList()
        }
        addSemicolonOrError()

        anImport.done(CssElementTypes.CSS_IMPORT)
        return true
    }

    /**
     * Either a bare 'layer' ident or 'layer' as a function with a dotted name. The function form
     * needs '(' as the very next raw token, with no whitespace between.
     */
    private fun parseImportLayer() {
        if (tokenType === CssElementTypes.CSS_IDENT && tokenText == "layer") {
            val layer = createCompositeElement()
            addToken()
            layer.done(CssElementTypes.CSS_IMPORT_LAYER)
        } else if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN && tokenText == "layer" && rawLookup(1) === CssElementTypes.CSS_LPAREN) {
            val layer = createCompositeElement()
            addToken()
            addToken()
            parseImportLayerArg()
            addTokenOrError(CssElementTypes.CSS_RPAREN, "')'")
            layer.done(CssElementTypes.CSS_IMPORT_LAYER)
        }
    }

    /**
     * A dotted layer name such as 'base.reset': an ident, then pairs of '.' and ident, and a
     * missing ident after '.' ends the loop with an error. Anything other than ')' afterwards is
     * reported and skipped to ')', ';', '{' or '}', and the stop token is left for the caller.
     */
    private fun parseImportLayerArg() {
        if (addIdentOrError()) {
            while (true) {
                if (tokenType !== CssElementTypes.CSS_PERIOD) {
                    break
                }
                addToken()
                if (!(addIdentOrError())) {
                    break
                }
            }
        }
        if (tokenType !== CssElementTypes.CSS_RPAREN) {
            createErrorElement(message("parsing.error.closing.parenthesis.expected"))
            advanceUntil(
                    CssElementTypes.CSS_RPAREN,
                    CssElementTypes.CSS_SEMICOLON,
                    CssElementTypes.CSS_LBRACE,
                    CssElementTypes.CSS_RBRACE
            )
        }
    }

    /**
     * Loops until none of the three functions matches, so they may come in any order and may
     * repeat.
     */
    private fun parseTailwindCssFunctions() {
        while (parseTailwindCssFunction("source", CssElementTypes.CSS_IMPORT_SOURCE) ||
                parseTailwindCssFunction("prefix", CssElementTypes.CSS_IMPORT_PREFIX) ||
                parseTailwindCssFunction("theme", CssElementTypes.CSS_IMPORT_THEME)
        );
    }

    /**
     * Needs a function token with exactly this name and a raw '(' right after it. The argument may
     * mix idents, commas, periods and strings in any order; the first other token ends it and must
     * be ')'. For 'source("../src")' the argument becomes a CSS_STRING.
     */
    private fun parseTailwindCssFunction(
            functionName: String,
            functionElementType: SyntaxElementType
    ): Boolean {
        if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) {
            return false
        }
        if (functionName != tokenText) {
            return false
        }
        if (rawLookup(1) !== CssElementTypes.CSS_LPAREN) {
            return false
        }
        val function = createCompositeElement()
        addToken()
        addToken()
        while (true) {
            if (tokenType === CssElementTypes.CSS_IDENT ||
                    tokenType === CssElementTypes.CSS_COMMA ||
                    tokenType === CssElementTypes.CSS_PERIOD
            ) {
                addToken()
            } else if (tokenType === CssElementTypes.CSS_STRING_TOKEN) {
                parseCssString()
            } else {
                break
            }
        }
        addTokenOrError(CssElementTypes.CSS_RPAREN, "')'")
        function.done(functionElementType)
        return true
    }

    /**
     * When isSupportsClause accepts the current token and '(' follows directly, parses either a
     * supports condition or a single declaration inside, as in 'supports(display: grid)'. ')' is
     * expected only after a successful inner parse; otherwise only the error is added.
     */
    protected fun parseImportSupportsCondition(): Boolean {
        if (isSupportsClause(tokenType, tokenText) && rawLookup(1) === CssElementTypes.CSS_LPAREN) {
            val supports = createCompositeElement()
            addToken()
            addToken()

            if (parseSupportsCondition() || parseSingleDeclarationInBlock()) {
                addRParenOrError()
            } else {
                createErrorElement(message("parsing.error.supports.condition.or.declaration.expected"))
            }

            supports.done(CssElementTypes.CSS_SUPPORTS)
            return true
        }
        return false
    }

    open protected fun canStartImportList(tokenType: SyntaxElementType?): Boolean {
        return tokenType === CssElementTypes.CSS_IMPORT_SYM || tokenType === CssElementTypes.CSS_LAYER_SYM
    }

    open protected fun parseStylesheetItem(): Boolean {
        if (parseRuleset()) {
            return true
        }

        val type = tokenType
        val ok = (parsePage() || parseKeyframes() || parseMedia() || parseCustomProperty() || parseContainer() || parseLayer() || parseStartingStyle() ||
                parseViewTransition() || parseSupports() || parseFontPaletteValues() || parseAllSimpleAtRules() ||
                parseValueAtRule() || parseScope() || parseCounterStyle() || parseRegion() || parseDocument())
        if (ok) {
            return true
        }
        if (parseImport()) {
            return true
        }
        if (type === CssElementTypes.CSS_ATKEYWORD) {
            return parseAtRule() || parseGenericAtRule()
        }
        return false
    }

    /**
     * Container, layer, starting-style and view-transition rules share the generic shape: prelude
     * tokens, then ';' or a block that may hold nested rules.
     */
    protected fun parseContainer(): Boolean {
        return parseGenericAtRule(
                CssElementTypes.CSS_CONTAINER_SYM,
                CssElementTypes.CSS_CONTAINER,
                true
        )
    }

    protected fun parseLayer(): Boolean {
        return parseGenericAtRule(
                CssElementTypes.CSS_LAYER_SYM,
                CssElementTypes.CSS_LAYER,
                true
        )
    }

    protected fun parseStartingStyle(): Boolean {
        return parseGenericAtRule(
                CssElementTypes.CSS_STARTING_STYLE_SYM,
                CssElementTypes.CSS_STARTING_STYLE,
                true
        )
    }

    protected fun parseViewTransition(): Boolean {
        return parseGenericAtRule(
                CssElementTypes.CSS_VIEW_TRANSITION_SYM,
                CssElementTypes.CSS_VIEW_TRANSITION,
                true
        )
    }

    protected fun parseDocument(): Boolean {
        if (tokenType === CssElementTypes.CSS_DOCUMENT_SYM) {
            val marker: SyntaxTreeBuilder.Marker = createCompositeElement()
            addToken()
            if (tokenType === CssElementTypes.CSS_LBRACE) {
                createErrorElement(message("parsing.error.function.expected"))
            }

            while (tokenType != null && tokenType !== CssElementTypes.CSS_LBRACE) {
                addToken()
            }

            parseDeclarationBlock()
            marker.done(CssElementTypes.CSS_DOCUMENT_RULE)
            return true
        }

        return false
    }

    /**
     * The prelude is parsed as a single selector, not as a list, and then the block follows.
     */
    protected fun parseRegion(): Boolean {
        if (tokenType === CssElementTypes.CSS_REGION_SYM) {
            val marker = createCompositeElement()
            addToken()
            parseSelector()
            parseDeclarationBlock()
            marker.done(CssElementTypes.CSS_REGION_RULE)
            return true
        }
        return false
    }

    protected fun parseAtRule(): Boolean {
        return false
    }

    protected fun parseScope(): Boolean {
        if (tokenType !== CssElementTypes.CSS_SCOPE_SYM) {
            return false
        }

        val page = createCompositeElement()
        addToken()

        if (tokenType !== CssElementTypes.CSS_LBRACE) {
            if (tokenType !== CssElementTypes.CSS_LPAREN && this.tokenText != "to") {
                createErrorElement(message("parsing.error.opening.parenthesis.expected"))
                parseSelectorList()
            }

            if (tokenType === CssElementTypes.CSS_LPAREN) {
                parseParenthesisedSelectorList()
            }

            if (this.tokenText == "to") {
                addToken()
                parseParenthesisedSelectorList()
            }
        }

        parseDeclarationBlock()

        page.done(CssElementTypes.CSS_SCOPE_RULE)
        return true
    }

    private fun parseParenthesisedSelectorList() {
        addLParenOrError()
        parseSelectorList()
        addRParenOrError()
    }

    protected fun parseCounterStyle(): Boolean {
        if (tokenType !== CssElementTypes.CSS_COUNTER_STYLE_SYM) {
            return false
        }
        val marker = createCompositeElement()
        addToken()
        addIdentOrError()
        parseDeclarationBlock()
        marker.done(CssElementTypes.CSS_COUNTER_STYLE_RULE)
        return true
    }

    /**
     * The block uses pageBlockElementType, so page margin rules are allowed inside it.
     */
    protected fun parsePage(): Boolean {
        if (tokenType !== CssElementTypes.CSS_PAGE_SYM) {
            return false
        }

        val page = createCompositeElement()
        addToken()
        parsePageSelectors()
        parseDeclarationBlock(pageBlockElementType)
        page.done(CssElementTypes.CSS_PAGE)
        return true
    }

    /**
     * After a first selector, each comma needs another one. A missing selector adds an error, but
     * the loop goes on while commas follow.
     */
    private fun parsePageSelectors() {
        if (parsePageSelector()) {
            while (tokenType === CssElementTypes.CSS_COMMA) {
                addToken()
                if (!(parsePageSelector())) {
                    createErrorElement(message("parsing.error.page.selector.expected"))
                }
            }
        }
    }

    /**
     * An optional page name, then ':' pseudo pages. Once a name or a pseudo page has been read,
     * each further ':' must touch what precedes it. 'wide:left' gives a name plus a pseudo page,
     * while 'wide :left' stops before the space. A ':' followed by whitespace or by neither an
     * ident nor a function gets an identifier error but still yields a CSS_PSEUDO_PAGE.
     */
    private fun parsePageSelector(): Boolean {
        if (!this.isIdent && tokenType !== CssElementTypes.CSS_COLON) {
            return false
        }

        var result = false

        if (this.isIdent) {
            addIdentOrError()
            result = true
        }

        while (!result || !hasWhitespaceBefore()) {
            if (tokenType !== CssElementTypes.CSS_COLON) {
                break
            }
            val pseudoPage = createCompositeElement()
            addToken()
            if (!hasWhitespaceBefore()) {
                if (this.isIdent) {
                    addIdentOrError()
                    result = true
                } else if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
                    parseFunction(true)
                    result = true
                } else {
                    createErrorElement(message("parsing.error.identifier.expected"))
                }
            } else {
                createErrorElement(message("parsing.error.identifier.expected"))
            }
            pseudoPage.done(CssElementTypes.CSS_PSEUDO_PAGE)
        }

        return result
    }

    /**
     * When parseInlineCss is false, the block is skipped and collapsed. When it is true, the body
     * is parsed now and the flag is cleared meanwhile, so any block met inside is collapsed rather
     * than parsed. Braces are optional, so a braced block and a bare list of declarations both
     * parse here, and this mode always returns true.
     */
    protected fun parseDeclarationBlock(blockElementType: SyntaxElementType = declarationBlockElementType): Boolean {
        if (!parseInlineCss) {
            return skipDeclarationBlockAndCollapse(blockElementType)
        }
        parseInlineCss = false
        val currentTokenType = tokenType
        var withBraces = false

        if (currentTokenType === CssElementTypes.CSS_LBRACE) {
            addToken()
            withBraces = true
        }

        // Read after the optional '{', so a lone '{' counts as an unexpected end and later reports
        // the missing '}'.
        var unexpectedEnd = isDone
        skipSgmlCommentDelimiters(false)
        while (!isDone) {
            // The offset before the item shows whether the item consumed anything. Only then is a
            // missing ';' reported and parsing continued; otherwise the loop skips ahead to a
            // delimiter so it cannot stay in place.
            val lastPosition = builder.currentOffset
            // Margin rules are allowed only in a page block. A false result comes from a
            // declaration that runs into '{', and this block's loop then stops.
            if (!parseSingleDeclarationInBlock(blockElementType === pageBlockElementType, true)) {
                unexpectedEnd = true
                break
            }
            if (isSemicolonRequired) {
                if (tokenType !== CssElementTypes.CSS_SEMICOLON) {
                    // Example: in 'color: red background: blue' the term list stops before
                    // 'background' because a colon follows it. A missing ';' is then reported, and
                    // the loop goes on with 'background: blue'.
                    if (lastPosition < builder.currentOffset && !this.isDone && tokenType !== CssElementTypes.CSS_RBRACE) {
                        addSemicolonOrError()
                        if (tokenType !== CssElementTypes.CSS_LBRACE) {
                            continue
                        }
                    }
                    // Recovery skips to the next '{', '}' or ';'. A ';' is consumed and parsing
                    // resumes. A '}' ends a braced block but is consumed as stray text in a
                    // brace-less one. A '{' starts a nested block, which is collapsed because
                    // parseInlineCss is false at this point.
                    advanceUntil(CssElementTypes.CSS_LBRACE, CssElementTypes.CSS_RBRACE, CssElementTypes.CSS_SEMICOLON)
                    val tokenType = tokenType
                    if (isDone) {
                        unexpectedEnd = true
                        break
                    }
                    if (tokenType === CssElementTypes.CSS_SEMICOLON) {
                        addToken()
                    } else if (tokenType === CssElementTypes.CSS_RBRACE) {
                        if (withBraces) {
                            break
                        }
                        addToken()
                    } else if (tokenType === CssElementTypes.CSS_LBRACE) {
                        parseDeclarationBlock()
                    }
                } else {
                    addToken()
                }
            }

            skipSgmlCommentDelimiters(false)
        }

        if (withBraces) {
            // If '}' is missing or the input ended early, the error is reported, but a current '}'
            // is still consumed.
            if (tokenType !== CssElementTypes.CSS_RBRACE || unexpectedEnd) {
                createErrorElement(message("parsing.error.closing.brace.expected"))
            }

            if (tokenType === CssElementTypes.CSS_RBRACE) {
                addToken()
            }
        }

        // whatever is left unconsumed becomes a single error element
        if (!isDone) {
            val error = createCompositeElement()
            while (!isDone) {
                addToken()
            }
            error.error(message("parsing.error.unexpected.terms"))
        }

        // Restores the mode cleared on entry; collapsed blocks created meanwhile are parsed later
        // with it set.
        parseInlineCss = true
        return true
    }

    /**
     * Consumes tokens until one of the given types is current or the input ends, and leaves the
     * stop token for the caller. With no types, it runs to the end.
     */
    override fun advanceUntil(vararg types: SyntaxElementType) {
        val set = syntaxElementTypeSetOf(*types)
        while (!isDone && !set.containsNullable(tokenType)) {
            addToken()
        }
    }

    private fun parseSingleDeclarationInBlock(): Boolean {
        return parseSingleDeclarationInBlock(false, true)
    }

    /**
     * @return false if a nested block was found where a declaration was expected
     */
    protected open fun parseSingleDeclarationInBlock(
            withPageMarginRules: Boolean,
            parseInlineCss: Boolean,
            requirePropertyValue: Boolean = true,
            elementType: SyntaxElementType = CssElementTypes.CSS_DECLARATION
    ): Boolean {
        // Outside media features and page blocks, block-level items are tried first, in this
        // order, before anything is read as a declaration. The first success counts as a nested
        // block, so no ';' is required after it.
        if (!isMediaFeature && !withPageMarginRules) {
            blockDeclarationSeen = false
            if (parseMedia() ||
                    parseCustomProperty() ||
                    parseImport() ||
                    parseStylesheetItemStartingWithSelectorSuffix() ||
                    parseKeyframes() ||
                    parseAllSimpleAtRules() ||
                    parsePage() ||
                    parseDocument() ||
                    parseRegion() ||
                    parseScope() ||
                    parseCounterStyle() ||
                    parseKeyframesRuleset() ||
                    tryToParseRuleset() ||
                    parseStartingStyle() ||
                    parseViewTransition() ||
                    parseSupports() ||
                    parseContainer() ||
                    parseLayer() ||
                    parseGenericAtRule()) {
                onBlockDeclarationSeen()
                return true
            }
        }

        // Inside '( … )' of a media query, range syntax such as 'width >= 600px' or '400px <=
        // width <= 700px' is tried before a plain feature.
        if (isMediaFeature && parseMediaFeatureRange()) {
            return true
        }

        if (!isMediaFeature && !withPageMarginRules) {
            if (parseGenericAtRule()) {
                _isSemicolonRequired = false
                return true
            }
        }

        // In a page block, a page margin symbol starts a margin rule. Any other at-keyword is
        // wrapped as a generic at-rule whose keyword carries an 'unknown page margin keyword'
        // error, followed by its block.
        if (withPageMarginRules) {
            if (tokenType === CssElementTypes.CSS_PAGE_MARGIN_SYM) {
                parsePageMarginRule()
                _isSemicolonRequired = false
                return true
            }

          if (tokenType === CssElementTypes.CSS_ATKEYWORD) {
            val atRule = builder.mark()
            val error = builder.mark()
            addToken()
            error.error(message("parsing.error.unknown.page.margin.keyword"))
            parseDeclarationBlock()
            atRule.done(CssElementTypes.CSS_GENERIC_AT_RULE)
            _isSemicolonRequired = false
            return true
          }
        }

        // From here on the item is an ordinary declaration, so the block loop expects ';' after
        // it.
        _isSemicolonRequired = true

        // A declaration may start with an ident, a number, a hash or a bad character;
        // parsePropertyOfDeclaration reports the ones that are not valid names.
        if (isIdent || tokenType === CssElementTypes.CSS_NUMBER || tokenType === CssElementTypes.CSS_HASH || tokenType === CssElementTypes.CSS_BAD_CHARACTER) {
            // With the parseInlineCss parameter false, the tokens are first scanned up to ';', '{'
            // or '}' at depth zero. Parentheses are counted only after an expression token. Ending
            // at '{' means a selector followed by a block, as in 'color: red .a {', so the scan is
            // rolled back and false is returned with a missing '}' error.
            if (!parseInlineCss) {
                val position = builder.mark()
                var insideExpression = 0
                while (!isDone) {
                    addToken()
                    if (isDone) {
                        break
                    }
                    val tt = tokenType
                    if (insideExpression == 0 && tt === CssElementTypes.CSS_EXPRESSION) {
                        addToken()
                        if (tokenType === CssElementTypes.CSS_LPAREN) {
                            insideExpression = 1
                        }
                        continue
                    }
                    if (insideExpression > 0) {
                        if (tt === CssElementTypes.CSS_LPAREN) {
                            insideExpression++
                        } else if (tt === CssElementTypes.CSS_RPAREN) {
                            insideExpression--
                        }
                    }
                    if (insideExpression == 0 && (tt === CssElementTypes.CSS_SEMICOLON || tt === CssElementTypes.CSS_LBRACE || tt === CssElementTypes.CSS_RBRACE)) {
                        break
                    }
                }
                if (!shouldIgnoreLbraceAfterDeclaration() && tokenType === CssElementTypes.CSS_LBRACE) {
                    position.rollbackTo()
                    createErrorElement(message("parsing.error.closing.brace.expected"))
                    return false
                }
                position.rollbackTo()
            }

            parseDeclaration(false, requirePropertyValue, elementType)
        }

        // In star and minus names such as '*zoom: 1', the first two tokens form the name. With the
        // parseInlineCss parameter false, a second token that is not an identifier is reported as
        // a missing '}' instead.
        if (tokenType === CssElementTypes.CSS_ASTERISK || tokenType === CssElementTypes.CSS_MINUS) {
            if (!parseInlineCss) {
                val type = builder.lookAhead(1)
                if (type != null && !isIdent(type)) {
                    createErrorElement(message("parsing.error.closing.brace.expected"))
                    return false
                }
            }
            parseDeclaration(true, requirePropertyValue, elementType)
        }

        return true
    }

    /**
     * Open hook called after any block-level item; the default records it and lifts the ';'
     * requirement for the next item.
     */
    protected open fun onBlockDeclarationSeen() {
        blockDeclarationSeen = true
        _isSemicolonRequired = false
    }

    /**
     * A selector that begins with '[' inside a block, such as '[disabled] { … }', is parsed at
     * once as a nested ruleset, before the scan in tryToParseRuleset.
     */
    protected fun parseStylesheetItemStartingWithSelectorSuffix(): Boolean {
        if (tokenType !== CssElementTypes.CSS_LBRACKET) {
            return false
        }
        val ruleset = createCompositeElement()
        parseSelectorList()
        parseDeclarationBlock()
        ruleset.done(CssElementTypes.CSS_RULESET)
        return true
    }

    /**
     * It's not that easy to figure out whether the current construction is a ruleset or not.
     * We might have a ruleset of two forms in particular
     * 1. "IDENT (LBRACE | LBRACKET)"
     * 2. "IDENT COLON IDENT LBRACE"
     *
     * @return whether the current construction was parsed as a ruleset
     */
    open protected fun tryToParseRuleset(): Boolean {
        if (!isRulesetStart) return false
        // A leading '&' always starts a nested-rule selector, so no scan is needed.
        if (tokenType === CssElementTypes.CSS_AMPERSAND) {
            return parseRuleset()
        }

        val position = builder.mark()
        var first = true
        val tokenText = this.tokenText
        // For a property whose name ends in 'filter', a '.' in the value does not by itself mark a
        // selector.
        val filterProperty = tokenType === CssElementTypes.CSS_IDENT && tokenText != null && tokenText.endsWith(
                "filter"
          )

        // Scans selector-like tokens; the first token is always taken even when it is not in this
        // set, such as '['.
        while (!isDone && (tokenType === CssElementTypes.CSS_HASH
                        || tokenType === CssElementTypes.CSS_IDENT
                        || tokenType === CssElementTypes.CSS_PERIOD
                        || tokenType === CssElementTypes.CSS_COLON
                        || tokenType === CssElementTypes.CSS_PIPE
                        || tokenType === CssElementTypes.CSS_COMMA
                        || SELECTORS_HIERARCHY_TOKENS.containsNullable(tokenType)
                        || tokenType === CssElementTypes.CSS_ASTERISK
                        || tokenType === CssElementTypes.CSS_PERCENT
                        || tokenType === CssElementTypes.CSS_AMPERSAND
                        || tokenType === CssElementTypes.CSS_FUNCTION_TOKEN
                        || tokenType === CssElementTypes.CSS_MINUS
                        || tokenType === CssElementTypes.CSS_BAD_CHARACTER
                        || first)) {
            if (isIdent) {
                addIdentOrError()
                first = false
                continue
            }

            val rawLookup1 = builder.rawLookup(1)
            // A ':' counts as a pseudo-class only when an ident, a function token or a second ':'
            // follows it as the very next raw token. 'color: red' has a space and is rejected
            // here. 'color:red;' passes this check, but the scan then ends at ';' and not at '{'.
            // A ':' as the very first token settles the case as a ruleset.
            if (tokenType === CssElementTypes.CSS_COLON) {
                if (rawLookup1 !== CssElementTypes.CSS_FUNCTION_TOKEN &&
                        rawLookup1 !== CssElementTypes.CSS_IDENT &&
                        rawLookup1 !== CssElementTypes.CSS_COLON || !parsePseudo()
                ) {
                    position.rollbackTo()
                    return false
                }
                if (first) {
                    position.rollbackTo()
                    return parseRuleset()
                }
                first = false
                continue
            }
            first = false
            // After the first token, '&', '%' and '.' (unless in a filter value) decide for a
            // ruleset at once, as in 'a.b'.
            if (tokenType === CssElementTypes.CSS_AMPERSAND || tokenType === CssElementTypes.CSS_PERCENT || tokenType === CssElementTypes.CSS_PERIOD && !filterProperty) {
                position.rollbackTo()
                return parseRuleset()
            }

            builder.advanceLexer()
        }

        // Otherwise the scan must end at '{' or '['. Both outcomes roll back, and only a ruleset
        // is reparsed from the start.
        if (tokenType !== CssElementTypes.CSS_LBRACE && tokenType !== CssElementTypes.CSS_LBRACKET) {
            position.rollbackTo()
            return false
        }

        position.rollbackTo()
        return parseRuleset()
    }

    /**
     * Trace '400px <= width <= 700px': the number term, '<=' and 'width' are read; ')' is not
     * next, so the second '<=' and '700px' follow. '16/9 < ratio' stops after the ident when ')'
     * comes next. 'width >= 600px' takes the ident branch, then the operator and the number.
     */
    private fun parseMediaFeatureRange(): Boolean {
        val startsWithValue = isNumberTermStart
        if (!startsWithValue && !(this.isIdent && CssElementTypes.COMPARISON_OPERATORS.containsNullable(
                        lookAhead(1)
                ))
        ) {
            return false
        }

        val mediaFeature = createCompositeElement()
        if (startsWithValue) {
            parseRatioOrNumberTerm()
            parseComparisonOperator()
            addIdentOrError()
            if (tokenType === CssElementTypes.CSS_RPAREN) {
                mediaFeature.done(CssElementTypes.CSS_MEDIA_FEATURE)
                return true
            }
        } else {
            addIdentOrError()
        }

        parseComparisonOperator()
        parseRatioOrNumberTerm()
        mediaFeature.done(CssElementTypes.CSS_MEDIA_FEATURE)

        return true
    }

    private fun parseComparisonOperator() {
        if (CssElementTypes.COMPARISON_OPERATORS.containsNullable(tokenType)) {
            addSingleToken()
        } else {
            createErrorElement(message("parsing.error.operator.sign.expected"))
        }
    }

    /**
     * A number, or '-' whose next non-whitespace token is a number.
     */
    private val isNumberTermStart: Boolean
        get() = tokenType === CssElementTypes.CSS_NUMBER || tokenType === CssElementTypes.CSS_MINUS && lookAhead(
                1
        ) === CssElementTypes.CSS_NUMBER

    /**
     * Unlike parseNumberTerm, this takes a following ident as the unit even when whitespace
     * separates them.
     */
    private fun parseNumberTermOrError() {
        if (!isNumberTermStart) {
            createErrorElement(message("parsing.error.term.expected"))
            return
        }

        val numberTerm = createCompositeElement()
        if (tokenType === CssElementTypes.CSS_MINUS) {
            addSingleToken()
        }

        addSingleToken()

        if (this.isIdent) {
            addSingleToken()
        }

        numberTerm.done(CssElementTypes.CSS_NUMBER_TERM)
    }

    /**
     * A ratio such as '16/9' is two number terms around '/'.
     */
    private fun parseRatioOrNumberTerm() {
        parseNumberTermOrError()
        if (tokenType === CssElementTypes.CSS_SLASH) {
            addSingleToken()
            parseNumberTermOrError()
        }
    }

    private fun parsePageMarginRule(): Boolean {
        if (tokenType !== CssElementTypes.CSS_PAGE_MARGIN_SYM) {
            return false
        }
        val pageMargin = builder.mark()
        addToken() // @TOP_CENTER
        parseDeclarationBlock()
        pageMargin.done(CssElementTypes.CSS_PAGE_MARGIN_RULE)
        return true
    }

    /**
     * Hook for the scan in parseSingleDeclarationInBlock: returning true lets a declaration that
     * runs into '{' be parsed instead of rejected.
     */
    open protected fun shouldIgnoreLbraceAfterDeclaration(): Boolean {
        return false
    }

    /**
     * The first token is consumed even when it is not a valid name, after an error. In that case a
     * following ident is taken too, so both tokens end up in the property position.
     */
    open protected fun parsePropertyOfDeclaration() {
        var error = false
        if (!this.isIdent && CssElementTypes.CSS_HASH !== tokenType) {
            createErrorElement(message("parsing.error.property.name.expected"))
            error = true
        }
        addToken()
        if (error && this.isIdent) {
            addToken()
        }
    }

    /**
     * Only an ident name is remembered; it decides filter syntax, custom mixins and empty custom
     * properties.
     */
    protected fun parseDeclaration(asteriskDeclaration: Boolean, requirePropertyValue: Boolean, elementType: SyntaxElementType) {
        val declaration = createCompositeElement()
        var name: String? = null
        if (asteriskDeclaration) {
            addToken()
            if (tokenType != null) {
                addToken()
            }
        } else {
            if (builder.tokenType === CssElementTypes.CSS_IDENT) {
                name = builder.tokenText
            }
            parsePropertyOfDeclaration()
        }

        var filter = false
        // properties ending with "filter" get their own term list syntax
        if (name != null && name.endsWith("filter")) {
            filter = true
        }

        // CSS mixins
        if (name != null && name.startsWith("--") && tokenType === CssElementTypes.CSS_COLON && lookAhead(1) === CssElementTypes.CSS_LBRACE) {
            addTokenOrError(CssElementTypes.CSS_COLON, "':'")
            parseDeclarationBlock()
            declaration.done(CssElementTypes.CSS_CUSTOM_MIXIN)
            return
        }

        // Media features pass requirePropertyValue false, so '(color)' needs no ':'. A custom
        // property written '--x: ;', with whitespace before ';', gets no term list and no 'term
        // expected' error, while '--x:;' does get the error.
        if (requirePropertyValue || (tokenType === CssElementTypes.CSS_COLON)) {
            addTokenOrError(CssElementTypes.CSS_COLON, "':'")
            if (filter) {
                parseFilterTermList()
            } else if (name == null || !name.startsWith("--") || tokenType !== CssElementTypes.CSS_SEMICOLON || !hasWhitespaceBefore()) {
                parseTermList(strict = true)
            }
            if (tokenType === CssElementTypes.CSS_IMPORTANT) {
                addToken()
            }
        }

        declaration.done(elementType)
    }

    open protected fun parseRuleset(): Boolean {
        if (!this.isRulesetStart) {
            return false
        }

        val ruleset = createCompositeElement()
        parseSelectorList()
        parseDeclarationBlock()
        ruleset.done(CssElementTypes.CSS_RULESET)

        return true
    }

    /**
     * A missing condition is reported, but the body is still parsed through the overridable
     * parseSupportsAtRuleBody.
     */
    protected fun parseSupports(): Boolean {
        if (tokenType !== CssElementTypes.CSS_SUPPORTS_SYM) {
            return false
        }

        val supports = createCompositeElement()
        addToken()

        if (this.parseSupportsCondition()) {
        } else {
            createErrorElement(message("parsing.error.supports.condition.expected"))
        }

        parseSupportsAtRuleBody()

        supports.done(CssElementTypes.CSS_SUPPORTS)
        return true
    }

    protected fun parseFontPaletteValues(): Boolean {
        if (tokenType !== CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM) {
            return false
        }
        val marker = createCompositeElement()
        addToken() // @font-palette-values
        addIdentOrError() // --name
        if (tokenType !== CssElementTypes.CSS_LBRACE) {
            createErrorElement(message("parsing.error.opening.brace.expected"))
            advanceUntil(CssElementTypes.CSS_LBRACE, CssElementTypes.CSS_RBRACE, CssElementTypes.CSS_SEMICOLON)
        }
        parseDeclarationBlock()
        marker.done(CssElementTypes.CSS_FONT_PALETTE_VALUES)
        return true
    }

    open protected fun parseSupportsAtRuleBody() {
        parseDeclarationBlock()
    }

    /**
     * Two markers are opened up front, so the result can become either one CSS_SUPPORTS_CONDITION
     * or an and/or list without reparsing; the unused marker is dropped. The list type comes from
     * the first operator word. '(a) xor (b)' gives the unknown list type, with an error on 'xor'.
     * If nothing parses, both markers are rolled back.
     */
    private fun parseSupportsCondition(): Boolean {
        val conditionList = createCompositeElement()
        val condition = createCompositeElement()

        if (parseSupportsNegation()) {
            condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION)
            conditionList.drop()
            return true
        }

        if (this.parseSupportsConditionsInParens()) {
            if (this.isIdent) {
                val listType: SyntaxElementType
                val operationText: String?
                val errorText: @NlsContexts.ParsingError String
                if (this.isAndToken) {
                    listType = CssElementTypes.CSS_SUPPORTS_CONDITION_AND_LIST
                    operationText = "and"
                    errorText = message("parsing.error.and.expected")
                } else if (isOrToken) {
                    listType = CssElementTypes.CSS_SUPPORTS_CONDITION_OR_LIST
                    operationText = "or"
                    errorText = message("parsing.error.or.expected")
                } else {
                    listType = CssElementTypes.CSS_SUPPORTS_CONDITION_UNKNOWN_LIST
                    operationText = null
                    errorText = message("parsing.error.and.or.or.expected")
                }

                parseSupportsMultiConditions(operationText, errorText)
                condition.drop()
                conditionList.done(listType)
                return true
            } else {
                condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION)
                conditionList.drop()
                return true
            }
        } else {
            conditionList.rollbackTo()
            return false
        }
    }

    /**
     * Every further operator must match the first one. A different word, such as 'or' in an 'and'
     * list, is consumed inside an error element. A missing condition after an operator ends the
     * list with an error.
     */
    private fun parseSupportsMultiConditions(operationText: String?, errorMessage: @NlsContexts.ParsingError String) {
        while (this.isIdent || this.isOrToken || this.isAndToken) {
            if (operationText != null && operationText.equals(tokenText, true)) {
                addIdentOrError()
            } else {
                val error = createCompositeElement()
                addIdentOrError()
                error.error(errorMessage)
            }

            if (!parseSupportsConditionsInParens()) {
                createErrorElement(message("parsing.error.supports.condition.expected"))
                break
            }
        }
    }

    /**
     * 'not' followed by a parenthesised condition; a missing condition is reported, but 'not'
     * still counts as a negation.
     */
    private fun parseSupportsNegation(): Boolean {
        if (isNotToken) {
            addToken()
            if (!parseSupportsConditionsInParens()) {
                createErrorElement(message("parsing.error.supports.condition.expected"))
            }

            return true
        }

        return false
    }

    /**
     * Tries, in order: a function such as selector(…), the '(any)' and '(unused)' forms, then '('
     * with a nested condition or a single declaration such as 'display: grid' followed by ')'.
     */
    private fun parseSupportsConditionsInParens(): Boolean {
        if (parseSupportsFunction()) {
            return true
        }
        if (parseSupportsGeneralEnclosed()) {
            return true
        }
        if (tokenType === CssElementTypes.CSS_LPAREN) {
            addToken()//(

            if (parseSupportsCondition() || parseSingleDeclarationInBlock()) {
            } else {
                createErrorElement(message("parsing.error.supports.condition.expected"))
            }

            addRParenOrError()//)

            return true
        }

        return false
    }

    /**
     * Consumes the function name and, without checking, the next token as '('. For 'selector' the
     * argument is a selector list; for any other function it is skipped raw up to ')', ';', '{' or
     * '}'. tokenText is read before consuming, because afterwards it would belong to the next
     * token.
     */
    protected fun parseSupportsFunction(): Boolean {
        if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) {
            return false
        }

        val tokenText = this.tokenText
        val function = createCompositeElement()
        addToken() // function identifier
        addToken() // '('
        if (tokenText == "selector" && tokenType !== CssElementTypes.CSS_RPAREN) {
            parseSelectorList()
            if (tokenType !== CssElementTypes.CSS_RPAREN) {
                createErrorElement(message("parsing.error.closing.parenthesis.expected"))
                advanceUntil(CssElementTypes.CSS_RPAREN, CssElementTypes.CSS_SEMICOLON, CssElementTypes.CSS_LBRACE, CssElementTypes.CSS_RBRACE)
            }
        } else {
            advanceUntil(CssElementTypes.CSS_RPAREN, CssElementTypes.CSS_SEMICOLON, CssElementTypes.CSS_LBRACE, CssElementTypes.CSS_RBRACE)
        }
        addRParenOrError()
        function.done(CssElementTypes.CSS_FUNCTION)

        return true
    }

    /**
     * Accepts only when the token after the first one is an ident reading 'any' or 'unused' in any
     * letter case, and then expects ')'. The marker is dropped rather than closed, so no element
     * is made; otherwise everything is rolled back.
     */
    private fun parseSupportsGeneralEnclosed(): Boolean {
        val initialToken = tokenType
        if (initialToken === CssElementTypes.CSS_FUNCTION_TOKEN || initialToken === CssElementTypes.CSS_LPAREN) {
            val markerToRollback = createCompositeElement()

            addToken()
            val tokenText = tokenText

            if (this.isIdent && ("any".equals(tokenText, true) || "unused".equals(tokenText, true))) {
                addToken()
                addRParenOrError()
                markerToRollback.drop()

                return true
            }

            markerToRollback.rollbackTo()
        }

        return false
    }

    /**
     * The prelude is either a function token parsed as a function or a media query list. A missing
     * '{' is reported, and parseDeclarationBlock is still called.
     */
    protected fun parseMedia(): Boolean {
        if (tokenType !== CssElementTypes.CSS_MEDIA_SYM) {
            return false
        }

        val media = createCompositeElement()
        addToken()

        if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
            parseFunction(true)
        } else {
            parseMediumList()
        }

        if (tokenType !== CssElementTypes.CSS_LBRACE) {
            createErrorElement(message("parsing.error.opening.brace.expected"))
        }

        parseDeclarationBlock()
        media.done(CssElementTypes.CSS_MEDIA)
        return true
    }

    protected fun parseCustomProperty(): Boolean {
        if (tokenType !== CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM) {
            return false
        }

        val propertyRule = createCompositeElement()
        addToken()
        addIdentOrError()
        parseDeclarationBlock()
        propertyRule.done(CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE)

        return true
    }

    /**
     * The list element is dropped when no query starts here. lastDoneMarker is read before and
     * after the queries, and when it is null or unchanged both list edges get the greedy left
     * binder.
     */
    protected fun parseMediumList() {
        val mediumList = createCompositeElement()
        val marker = builder.lastDoneMarker
        if (parseMediaQuery(false)) {
            while (tokenType === CssElementTypes.CSS_COMMA) {
                addToken()
                parseMediaQuery(true)
            }

            val nextMarker: SyntaxTreeBuilder.Marker? = builder.lastDoneMarker
            mediumList.done(CssElementTypes.CSS_MEDIUM_LIST)
            if (nextMarker == null || nextMarker === marker) {
                mediumList.setCustomEdgeTokenBinders(
                      WhitespacesBinders.greedyLeftBinder(),
                      WhitespacesBinders.greedyLeftBinder()
                )
            }
        } else {
            mediumList.drop()
        }
    }

    /**
     * Form: an optional 'not' or exactly 'only', a media type, then 'and' and an expression list;
     * or an expression list at once. A second ident in the place of 'and' is wrapped in an 'and
     * expected' error, as in 'screen print (color)'. required is true after a comma, so a missing
     * query there is reported.
     */
    private fun parseMediaQuery(required: Boolean): Boolean {
        if (!this.isIdent && tokenType !== CssElementTypes.CSS_LPAREN && !isCustomMediaQueryIdent(false)) {
            if (required) {
                createErrorElement(message("parsing.error.opening.parenthesis.or.identifier.expected"))
            }
            return false
        }

        val mediaQuery = createCompositeElement()
        if (this.isIdent) {
            if (isNotToken || "only" == tokenText) {
                addToken()
            }
        }

        if (this.isIdent) {
            addToken()
            if (this.isAndToken) {
                addToken()
                parseMediaExpressionList()
            } else if (this.isIdent) {
                val error = createCompositeElement()
                addIdentOrError()
                error.error(message("parsing.error.and.expected"))
                parseMediaExpressionList()
            }
        } else if (isCustomMediaQueryIdent(false)) {
            addCustomMediaQueryIdent()
            if (this.isAndToken) {
                addToken()
                parseMediaExpressionList()
            } else if (this.isIdent) {
                val error = createCompositeElement()
                addIdentOrError()
                error.error(message("parsing.error.and.expected"))
                parseMediaExpressionList()
            }
        } else if (tokenType === CssElementTypes.CSS_LPAREN) {
            parseMediaExpressionList()
        }

        mediaQuery.done(CssElementTypes.CSS_MEDIA_QUERY)
        return true
    }

    /**
     * Expressions are joined by any ident or custom media ident, not only 'and', and the joining
     * token is consumed without a check. '(a) and (b)' gives two expressions.
     */
    private fun parseMediaExpressionList() {
        val expList = createCompositeElement()

        while (!this.isDone) {
            parseMediaExpression()

            if (!(this.isIdent|| isCustomMediaQueryIdent(false)) && tokenText != "and") {
                break
            }

            addToken()
        }

        expList.done(CssElementTypes.CSS_MEDIA_EXPRESSION_LIST)
    }

    /**
     * A custom media ident is tried first under a temporary marker; otherwise '(' feature ')' is
     * expected. isMediaFeature is set around the inner call so the feature is built as
     * CSS_MEDIA_FEATURE with no ':' required. '()' gets a 'media feature expected' error.
     */
    private fun parseMediaExpression() {
        val mediaExp = createCompositeElement()

        var result = false
        val temp = createCompositeElement()

        if (isCustomMediaQueryIdent(true)) {
            result = addCustomMediaQueryIdent()
        }

        if (!result) {
            temp.rollbackTo()
            addLParenOrError()

            isMediaFeature = true
            if (tokenType === CssElementTypes.CSS_RPAREN) {
                createErrorElement(message("parsing.error.media.feature.expected"))
            } else {
                parseSingleDeclarationInBlock(false, true, false, CssElementTypes.CSS_MEDIA_FEATURE)
            }
            isMediaFeature = false

            addRParenOrError()
        } else {
            temp.drop()
        }

        mediaExp.done(CssElementTypes.CSS_MEDIA_EXPRESSION)
    }

    protected fun addLParenOrError() : Boolean {
        return addTokenOrError(CssElementTypes.CSS_LPAREN, "'('" )
    }

    /**
     * Hooks for custom media names; in this class no token qualifies, and addCustomMediaQueryIdent
     * only adds errors.
     */
    protected open fun isCustomMediaQueryIdent(insideMediaExpression: Boolean): Boolean {
        return false
    }

    protected open fun addCustomMediaQueryIdent(): Boolean {
        // let inheritors handle this with custom type
        addLParenOrError()
        createErrorElement(message("parsing.error.identifier.expected"))
        addRParenOrError()
        return true
    }

    /**
     * Only the first selector decides success. A failure after a comma adds an error and stops,
     * but the list stands. When the first selector fails, everything, including its error, is
     * rolled back.
     */
    private fun parseKeyframeSelectorList(): Boolean {
        val selectorList = createCompositeElement()

        var result = parseKeyframesSelector()
        while (tokenType === CssElementTypes.CSS_COMMA) {
            addToken()
            if (!parseKeyframesSelector()) {
                createErrorElement(message("parsing.error.keyframes.selector.expected"))
                break
            }
        }

        if (result) {
            selectorList.done(CssElementTypes.CSS_SELECTOR_LIST)
        } else {
            selectorList.rollbackTo()
        }
        return result
    }

    private fun parseKeyframesSelector(): Boolean {
        var result = false
        val selector = createCompositeElement()
        val simpleSelector = createCompositeElement()
        if (tokenType === CssElementTypes.CSS_NUMBER) {
            addToken()
            if (addTokenOrError(CssElementTypes.CSS_PERCENT, "'%'")) {
                result = true
            }
        } else if (this.isIdent) {
            val tokenText = tokenText
            addIdentOrError()
            result =
                (inKeyframesRuleset
                        || ((tokenType === CssElementTypes.CSS_LBRACE || tokenType === CssElementTypes.CSS_COMMA) && (tokenText == "from" || tokenText == "to")))
        }

        if (result) {
            simpleSelector.done(CssElementTypes.CSS_KEYFRAMES_SELECTOR)
            selector.done(CssElementTypes.CSS_SELECTOR)
        } else {
            simpleSelector.drop()
            selector.drop()
        }

        return result
    }

    /**
     * After each comma another selector must start; otherwise the list ends, with an error unless
     * isTrailingCommaInSelectorListAllowed is true.
     */
    open protected fun parseSelectorList() {
        val selectorList = createCompositeElement()
        parseSelector()

        while (tokenType === CssElementTypes.CSS_COMMA) {
            addToken()
            if (this.isRulesetStart) {
                parseSelector()
            } else {
                if (!isTrailingCommaInSelectorListAllowed) {
                    createErrorElement(message("parsing.error.selector.expected"))
                }
                break
            }
        }

        selectorList.done(CssElementTypes.CSS_SELECTOR_LIST)
    }

    open protected val isTrailingCommaInSelectorListAllowed: Boolean
        get() = false

    /**
     * Compound selectors are joined either by an explicit combinator, which is consumed, or by
     * whitespace, in which case the next simple selector just starts. '{' always stops the loop,
     * as does any token that cannot start a selector. The first simple selector is created even
     * when nothing matches.
     */
    open protected fun parseSelector() {
        val selector = createCompositeElement()

        while (!isDone) {
            parseSimpleSelector()

            if (SELECTORS_HIERARCHY_TOKENS.containsNullable(tokenType)) {
                addToken()
            } else if (!isRulesetStart) {
                break
            }

            if (tokenType === CssElementTypes.CSS_LBRACE) {
                break
            }
        }

        selector.done(CssElementTypes.CSS_SELECTOR)
    }

    /**
     * An optional type name, '*' or '&', then an optional namespace part such as 'ns|name' or
     * 'ns|*', then suffixes. A '|' with no prefix, as in '|a', is accepted as well.
     */
    open protected fun parseSimpleSelector() {
        val simpleSelector = createCompositeElement()

        var hasPrefix = false
        if (isSimpleSelectorStart()) {
            if (this.isIdent) {
                addIdentOrError()
            } else {
                addToken() //CssElementTypes.CSS_ASTERISK | CssElementTypes.CSS_AMPERSAND
            }
            hasPrefix = true
        }
        if (tokenType === CssElementTypes.CSS_PIPE) {
            addToken()
            if (tokenType === CssElementTypes.CSS_ASTERISK) {
                addToken()
            } else {
                addIdentOrError()
            }
        }

        parseSelectorSuffixList(hasPrefix)
        simpleSelector.done(CssElementTypes.CSS_SIMPLE_SELECTOR)
    }

    /**
     * Suffixes must touch what precedes them. After a prefix, whitespace yields an empty suffix
     * list, and inside the loop whitespace before the next token ends the list. So 'a.b .c' gives
     * the simple selector 'a.b' and then a new one for '.c'. A bad character stops the list and is
     * consumed inside an error.
     */
    protected fun parseSelectorSuffixList(hasPrefix: Boolean) {
        val selectorSuffixList = createCompositeElement()

        if (hasPrefix && tokenType !== SyntaxTokenTypes.BAD_CHARACTER && hasWhitespaceBefore()) {
            selectorSuffixList.done(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST)
            selectorSuffixList.setCustomEdgeTokenBinders(
                  WhitespacesBinders.greedyLeftBinder(),
                  null
            )
            return
        }

        while (!isDone) {
            if (!parseClass() && !parseIdSelector() && !parsePseudo() && !parseAttribute()) {
                if (tokenType === SyntaxTokenTypes.BAD_CHARACTER) {
                    val element = builder.mark()
                    addToken()
                    element.error(message("parsing.error.unexpected.token"))
                }
                break
            }
            if (hasWhitespaceBefore()) break
        }

        selectorSuffixList.done(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST)
        selectorSuffixList.setCustomEdgeTokenBinders(WhitespacesBinders.greedyLeftBinder(), null)
    }

    /**
     * True when the raw token just before the current one is whitespace. Selectors use it to tell
     * a descendant step from a suffix that touches its prefix.
     */
    override fun hasWhitespaceBefore(): Boolean {
        // reading the token type makes the builder skip the preceding whitespace
        tokenType
        return builder.rawLookup(-1) == CssElementTypes.CSS_WHITE_SPACE
    }

    open protected fun parseIdSelector(): Boolean {
        if (tokenType !== CssElementTypes.CSS_HASH) {
            return false
        }

        val idSelector = createCompositeElement()
        addToken()

        idSelector.done(CssElementTypes.CSS_ID_SELECTOR)
        return true
    }

    /**
     * '[name op value i]'; the case flag is recognised only as a lowercase 'i' ident.
     */
    protected fun parseAttribute(): Boolean {
        if (tokenType !== CssElementTypes.CSS_LBRACKET) {
            return false
        }

        val attribute = createCompositeElement()
        addToken()
        parseAttributeLSide()
        parseAttributeRSide()

        if (this.isIdent && "i" == tokenText) {
            addSingleToken()
        }

        addTokenOrError(CssElementTypes.CSS_RBRACKET, "']'")
        attribute.done(CssElementTypes.CSS_ATTRIBUTE)
        return true
    }

    /**
     * Left side: 'name', 'ns|name', '|name' or '*|name'. A '*' not followed by '|' is consumed as
     * an error. Returns true whenever it started, even after errors.
     */
    private fun parseAttributeLSide(): Boolean {
        if (!this.isIdent && tokenType !== CssElementTypes.CSS_PIPE && tokenType !== CssElementTypes.CSS_ASTERISK) {
            return false
        }

        if (this.isIdent) {
            addIdentOrError()
        } else if (tokenType === CssElementTypes.CSS_ASTERISK) {
            if (builder.lookAhead(1) !== CssElementTypes.CSS_PIPE) {
                val error = builder.mark()
                addToken()
                error.error(message("parsing.error.unexpected.asterisk"))
            } else {
                addToken() // CssElementTypes.CSS_ASTERISK from named namespace
            }
        }

        if (tokenType === CssElementTypes.CSS_PIPE) {
            addToken()
            addIdentOrError()
        }

        return true
    }

    /**
     * Nothing after the name is fine, as in '[disabled]'. After an operator the value must be a
     * string or an ident.
     */
    protected fun parseAttributeRSide() {
        if (!CssElementTypes.ATTRIBUTE_OPERATORS.containsNullable(tokenType)) {
            return
        }

        addToken() // attribute operator

        val attributeRSide = createCompositeElement()
        if (!parseCssString()) {
            if (this.isIdent) {
                addIdentOrError()
            } else {
                createErrorElement(message("parsing.error.expected.string.or.identifier"))
            }
        }

        attributeRSide.done(CssElementTypes.CSS_ATTRIBUTE_RSIDE)
    }

    /**
     * '::', with the second colon touching the first, makes a pseudo-element, and one ':' makes a
     * pseudo-class. Whitespace after the colons gives an identifier error but still closes the
     * element. An ident followed by '(' becomes a CSS_FUNCTION with a pseudo term list, and a
     * function token goes to parsePseudoFunction.
     */
    protected fun parsePseudo(): Boolean {
        if (tokenType !== CssElementTypes.CSS_COLON) {
            return false
        }

        val pseudo = createCompositeElement()
        addToken()

        val pseudoType: SyntaxElementType
        if (!hasWhitespaceBefore() && tokenType === CssElementTypes.CSS_COLON) {
            addToken()
            pseudoType = CssElementTypes.CSS_PSEUDO_ELEMENT
        } else {
            pseudoType = CssElementTypes.CSS_PSEUDO_CLASS
        }

        val tokenType = tokenType
        if (hasWhitespaceBefore()) {
            createErrorElement(message("parsing.error.identifier.expected"))
            pseudo.done(pseudoType)
            return true
        }

        if (this.isIdent(tokenType)) {
            val possibleFunction = createCompositeElement()
            addIdentOrError()

            if (tokenType === CssElementTypes.CSS_LPAREN) {
                addToken()

                parsePseudoTermList()
                addRParenOrError()
                possibleFunction.done(CssElementTypes.CSS_FUNCTION)
            } else {
                possibleFunction.drop()
            }
        } else if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN) {
            parsePseudoFunction()
        } else {
            createErrorElement(message("parsing.error.identifier.expected"))
        }

        pseudo.done(pseudoType)
        return true
    }

    /**
     * The name is read only when it touches the '.', so '. a' leaves an empty class, and 'a' goes
     * to the next selector.
     */
    open protected fun parseClass(): Boolean {
        if (tokenType !== CssElementTypes.CSS_PERIOD) {
            return false
        }

        val cssClass = createCompositeElement()
        addToken()

        if (!hasWhitespaceBefore()) {
            addIdentOrError()
        }

        cssClass.done(CssElementTypes.CSS_CLASS)
        return true
    }

    protected fun createTermExpectedErrorElement() {
        createErrorElement(message("parsing.error.term.expected"))
    }

    // term lists separated by commas or "progid" terms
    protected open fun parseFilterTermList() {
        // Each part separated by a comma or starting with 'progid' becomes a CSS_TERM inside one
        // CSS_TERM_LIST. With a single part and no such separator, both outer markers are dropped
        // and only the inner term list remains.
        val filterTermList = createCompositeElement()
        var term = createCompositeElement()

        // The comma is a stop element, so the inner term list ends before it instead of consuming
        // it as a separator.
        this.parseTermList(false, CssElementTypes.CSS_COMMA)
        if (tokenType !== CssElementTypes.CSS_COMMA && !"progid".equals(tokenText, true)) {
            term.drop()
            filterTermList.drop()
            return
        }

        term.done(CssElementTypes.CSS_TERM)

        while (tokenType === CssElementTypes.CSS_COMMA || tokenText.equals("progid", ignoreCase = true)) {
            if (tokenType === CssElementTypes.CSS_COMMA) {
                addToken()
            }

            term = createCompositeElement()
            this.parseTermList(false, CssElementTypes.CSS_COMMA)
            term.done(CssElementTypes.CSS_TERM)
        }

        filterTermList.done(CssElementTypes.CSS_TERM_LIST)
    }

    protected open fun parseTermList(
            strict: Boolean,
            vararg stopElements: SyntaxElementType
    ): Boolean {
        return parseTermList(strict, false, *stopElements)
    }

    /**
     * Stop elements end the list without being consumed and keep ',', '/' and '.' from being taken
     * as separators. In strict mode a missing first term is reported once. Later unparsable tokens
     * each get an error unless that first error was added, and each is consumed so the loop moves
     * on. Returns false if the first term is missing or any unparsable token was met.
     */
    protected open fun parseTermList(
            strict: Boolean, nameValuePairSyntax: Boolean,
            vararg stopElements: SyntaxElementType
    ): Boolean {
        val stopSet =
            if (stopElements.size > 0) syntaxElementTypeSetOf(*stopElements)
            else emptySyntaxElementTypeSet()

        val termList = createCompositeElement()

        val taken = parseTerm(strict, nameValuePairSyntax)
        var isTermExpectedErrorAdded = false
        if (!taken && strict) {
            createTermExpectedErrorElement()
            isTermExpectedErrorAdded = true
        }
        var result = taken
        while (!isDone) {
            val type = tokenType
            // A '{' inside a value ends the list with an error unless '{' is a stop element.
            if (type === CssElementTypes.CSS_LBRACE && !stopSet.containsNullable(type)) {
                createErrorElement(message("parsing.error.unexpected.token"))
                break
            }

            if ((type === CssElementTypes.CSS_COMMA || type === CssElementTypes.CSS_SLASH || type === CssElementTypes.CSS_PERIOD) && !stopSet.containsNullable(type)) {
                addToken() // e.g. font: Arial, sans-serif; or padding: 5px/1.5
            }

            // a term followed by a colon starts a nested declaration and is rolled back
            val lastTerm = createCompositeElement()
            if (parseTerm(strict, nameValuePairSyntax)) {
                if (!stopSet.contains(CssElementTypes.CSS_COLON) && tokenType === CssElementTypes.CSS_COLON) {
                    lastTerm.rollbackTo()
                    break
                }
            } else {
                if (this.isDone || isTermListFinished || stopSet.containsNullable(tokenType)) {
                    lastTerm.drop()
                    break
                }

                result = false
                if (strict && !isTermExpectedErrorAdded) {
                    createTermExpectedErrorElement()
                }
                addToken()
            }

            lastTerm.drop()
        }

        termList.done(CssElementTypes.CSS_TERM_LIST)
        if (!taken) {
            termList.setCustomEdgeTokenBinders(
                  WhitespacesBinders.greedyLeftBinder(),
                  EMPTY_BEFORE_WITH_MORE_THAN_ONE_WHITESPACE_R
            )
        }

        return result
    }

    protected val isTermListFinished: Boolean
        get() = isTermListFinished(tokenType)

    /**
     * Open; these tokens end a value: ';', '}', '!important' and ')'. A term list stops quietly at
     * them instead of reporting them.
     */
    protected open fun isTermListFinished(type: SyntaxElementType?): Boolean {
        return (type === CssElementTypes.CSS_SEMICOLON || type === CssElementTypes.CSS_RBRACE
                || type === CssElementTypes.CSS_IMPORTANT || type === CssElementTypes.CSS_RPAREN)
    }

    /**
     * Starts only at tokens that can open a value and returns false, consuming nothing, at any
     * other token. A leading sign belongs to the term, as in '-arial' or '+5'. After that come
     * functions, ident or hash (name=value pairs when nameValuePairSyntax is set), unicode ranges,
     * bracketed lists, then URIs, numbers, strings and expression().
     */
    open protected fun _parseTerm(strict: Boolean, nameValuePairSyntax: Boolean): Boolean {
        var tokenType = tokenType
        if (!isIdent(tokenType) && tokenType !== CssElementTypes.CSS_HASH &&
                tokenType !== CssElementTypes.CSS_NUMBER && tokenType !== CssElementTypes.CSS_MINUS
                && tokenType !== CssElementTypes.CSS_PLUS
                && tokenType !== CssElementTypes.CSS_STRING_TOKEN
                && tokenType !== CssElementTypes.CSS_URI_START
                && tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN && tokenType !== CssElementTypes.CSS_LBRACKET
                && tokenType !== CssElementTypes.CSS_UNICODE_RANGE
                && tokenType !== CssElementTypes.CSS_EXPRESSION
        ) {
            return false
        }

        val term = createCompositeElement()

        // handle term of format '-arial'
        var minusOrPlusEndOffset = -1
        if (tokenType === CssElementTypes.CSS_MINUS || tokenType === CssElementTypes.CSS_PLUS) {
            // Start of the raw token right after the sign, which is where the sign ends.
            // parseNumberTerm compares it with the number's offset to tell '-5' (equal) from '- 5'
            // (whitespace between).
            minusOrPlusEndOffset = builder.rawTokenTypeStart(1)
            addSingleToken()
        }
        tokenType = this.tokenType
        if (!parseFunction(strict)) {
            if (isIdent(tokenType) || tokenType === CssElementTypes.CSS_HASH) {
                // 'name=value' becomes a nested term list holding the name term, '=' and one more
                // term.
                if (nameValuePairSyntax && lookAhead(1) === CssElementTypes.CSS_EQ) {// name=value
                    val termList = createCompositeElement()

                    val innerTerm = createCompositeElement()
                    addToken() // name
                    innerTerm.done(CssElementTypes.CSS_TERM)

                    addToken() // CssElementTypes.CSS_EQ

                    parseTerm(strict)
                    termList.done(CssElementTypes.CSS_TERM_LIST)
                } else {// good ident or color
                    addToken()
                }
            } else if (tokenType === CssElementTypes.CSS_UNICODE_RANGE) {
                addSingleToken()
            } else if (tokenType === CssElementTypes.CSS_LBRACKET) { // [1, 2, 3]
                addSingleToken()
                if (this.tokenType !== CssElementTypes.CSS_RBRACKET) {
                    parseTermList(true, CssElementTypes.CSS_RBRACKET)
                }

                addTokenOrError(CssElementTypes.CSS_RBRACKET, "']'")
                term.done(CssElementTypes.CSS_BRACKETED_LIST)
                return true
            } else if (!parseUri() && !parseNumberTerm(minusOrPlusEndOffset) && !parseCssString() && !parseExpression() && tokenType != null) {
                createErrorElement(message("parsing.error.unexpected.token"))
                addToken()
            }
        }

        term.done(CssElementTypes.CSS_TERM)
        return true
    }

    /**
     * 'attr(name type?, fallback?)'. After the name, ',' or ')' needs nothing, '%' becomes a term,
     * and anything else must parse as a term or a builder error is added. A fallback after ',' is
     * a strict term. Without a valid name the term list is rolled back, and only errors and ')'
     * remain.
     */
    protected fun parseAttrFunction(): Boolean {
        if (tokenType === CssElementTypes.CSS_FUNCTION_TOKEN && "attr".equals(tokenText, true)) {
            val function = createCompositeElement()
            addToken() // 'attr('  CSS_FUNCTION_TOKEN
            addLParenOrError()

            val termList = createCompositeElement()
            val termAttr = createCompositeElement()
            // attr-name(
            //  | <ns-prefix>? '|'
            //  | <ns-prefix>? '*' '|')?
            //  <ident>
            val attribute = createCompositeElement()
            if (parseAttributeLSide()) {
                attribute.done(CssElementTypes.CSS_ATTRIBUTE)
                termAttr.done(CssElementTypes.CSS_TERM)
                if (tokenType === CssElementTypes.CSS_COMMA || tokenType === CssElementTypes.CSS_RPAREN) {
                    // do nothing
                } else if (tokenType === CssElementTypes.CSS_PERCENT) {
                    val term = createCompositeElement()
                    addToken()
                    term.done(CssElementTypes.CSS_TERM)
                } else if (!parseTerm(false)) {
                    builder.error(message("parsing.error.closing.parenthesis.expected"))
                }
                if (tokenType === CssElementTypes.CSS_COMMA) {
                    addToken()
                    parseTerm(true)
                }

                termList.done(CssElementTypes.CSS_TERM_LIST)
                addRParenOrError()
                function.done(CssElementTypes.CSS_FUNCTION)
                return true
            } else {
                termList.rollbackTo()
                createErrorElement(message("parsing.error.attribute.name.expected"))
                addRParenOrError()
                function.done(CssElementTypes.CSS_FUNCTION)
                return true
            }
        }

        return false
    }

    /**
     * Matches the function name against CssConstants.MATH_FUNCTIONS after
     * getElementNameWithoutVendorPrefix and lowercasing with Locale.ROOT. Each comma-separated
     * argument is handed to mathParser inside one term list.
     */
    protected fun parseFunctionAcceptingMathExpressions(): Boolean {
        if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) return false

        val tokenText = tokenText ?: return false

        val functionName = CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix(tokenText).lowercase(Locale.ROOT)

        if (functionName !in CssConstants.MATH_FUNCTIONS) return false

        // parse similar to normal function, but allow mathParser.parse() in listvalue for comma separated parms
        val function = createCompositeElement()
        addToken() // CSS_FUNCTION_TOKEN
        addLParenOrError() // '('
        val termList = createCompositeElement()

        mathParser.parse()
        while (tokenType === CssElementTypes.CSS_COMMA) {
            addToken() // ',' token
            mathParser.parse()
        }

        termList.done(CssElementTypes.CSS_TERM_LIST)
        addRParenOrError() // ')'

        function.done(CssElementTypes.CSS_FUNCTION)
        return true
    }

    private fun parseTerm(strict: Boolean, nameValuePairSyntax: Boolean = false): Boolean {
        return _parseTerm(strict, nameValuePairSyntax)
    }

    /**
     * 'expression( … )': the tokens inside form one CSS_EXPRESSION_PARAMETER, whatever they are.
     */
    fun parseExpression(): Boolean {
        if (tokenType !== CssElementTypes.CSS_EXPRESSION) {
            return false
        }

        val expression = createCompositeElement()
        addToken()
        addLParenOrError()
        val expressionParameter = createCompositeElement()
        parseExpressionTokenList()
        expressionParameter.done(CssElementTypes.CSS_EXPRESSION_PARAMETER)
        addRParenOrError()
        expression.done(CssElementTypes.CSS_EXPRESSION)
        return true
    }

    /**
     * Scans the content while counting nested parentheses; an unmatched ')' ends it and is left
     * for parseExpression. ';' or '}' also end it, with a ')' error if parentheses are still open.
     * Once a function token has been consumed, afterFunction is set and ';' or '}' no longer end
     * the scan.
     */
    private fun parseExpressionTokenList() {
        var openParen = 0
        var afterFunction = false

        while (!isDone) {
            var type: SyntaxElementType? = tokenType

            if (isCssExpressionType(type)) {
                addToken()
                if (type === CssElementTypes.CSS_FUNCTION_TOKEN) afterFunction = true
                continue
            }

            if (this.isIdent) {
                addIdentOrError()
                continue
            }

            type = tokenType
            if (type === CssElementTypes.CSS_LPAREN) {
                openParen++
                addToken()
                continue
            }
            if (type === CssElementTypes.CSS_RPAREN) {
                if (openParen != 0) {
                    if (openParen > 0) {
                        openParen--
                        addToken()
                    }
                    continue
                }
                break
            } else if (isDone || (type === CssElementTypes.CSS_SEMICOLON || type === CssElementTypes.CSS_RBRACE) && !afterFunction) {
                if (openParen > 0) addRParenOrError()

                break
            }

            addToken()
        }
    }

    /**
     * Tries attr() and math functions first. Any other function consumes its name and the next
     * token as '(' without a check, then a term list unless ')' follows at once. Name=value pairs
     * are enabled only for 'Embed', in any letter case. Always returns true once at a function
     * token.
     */
    override fun parseFunction(strict: Boolean): Boolean {
        if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) {
            return false
        }

        if (!parseAttrFunction() && !parseFunctionAcceptingMathExpressions()) {
            val function = createCompositeElement()
            val functionName = tokenText
            addToken()// CSS_FUNCTION_TOKEN

            addToken() // '('
            if (tokenType !== CssElementTypes.CSS_RPAREN) {
                parseTermList(strict, "Embed".equals(functionName, true))
            }

            addRParenOrError()
            function.done(CssElementTypes.CSS_FUNCTION)
        }
        return true
    }

    /**
     * Names in PSEUDOS_ACCEPTING_SELECTOR take a selector list, as in ':not(.a, .b)'; anything
     * left before ')' is reported and parsed as pseudo terms. Other names, such as 'nth-child' in
     * ':nth-child(2n+1)', take pseudo terms directly.
     */
    open protected fun parsePseudoFunction(): Boolean {
        if (tokenType !== CssElementTypes.CSS_FUNCTION_TOKEN) {
            return false
        }

        val pseudoName = tokenText
        val function = createCompositeElement()
        addToken() // CSS_FUNCTION_TOKEN
        addToken() // '('

        if (PSEUDOS_ACCEPTING_SELECTOR.contains(pseudoName)) {
            if (tokenType !== CssElementTypes.CSS_RPAREN) {
                parseSelectorList()
                if (tokenType !== CssElementTypes.CSS_RPAREN) {
                    createErrorElement(message("parsing.error.closing.parenthesis.expected"))
                    parsePseudoTermList()
                }
            }
        } else {
            parsePseudoTermList()
        }

        addRParenOrError()

        function.done(CssElementTypes.CSS_FUNCTION)
        return true
    }

    /**
     * An+B syntax; an ident may start it only if it reads 'n' in any case. Signs, numbers with an
     * attached ident, and idents are read. A number or ident after a finished part gets a 'plus or
     * minus expected' error, so '2n 3' flags the '3'. Returns true only when it stops at ')', as
     * with the tokens 2, n, +, 1 then ')'. On false, the consumed tokens stay in the closed
     * expression.
     */
    protected fun parsePseudoExpression(): Boolean {
        if (!this.isIdent && CssElementTypes.CSS_NUMBER != tokenType && CssElementTypes.CSS_PLUS != tokenType && CssElementTypes.CSS_MINUS != tokenType) return false

        if (this.isIdent && !tokenText.equals("n", ignoreCase = true)) {
            // not an expression
            return false
        }

        val expression = createCompositeElement()
        var op = false
        while (!isDone) {
            val tokenType = tokenType
            if (tokenType === CssElementTypes.CSS_MINUS || tokenType === CssElementTypes.CSS_PLUS || tokenType === CssElementTypes.CSS_NUMBER || this.isIdent(tokenType)) {
                if (tokenType === CssElementTypes.CSS_MINUS || tokenType === CssElementTypes.CSS_PLUS) {
                    addToken()
                    if (CssElementTypes.CSS_NUMBER == this.tokenType) {
                        addToken()
                    }

                    if (this.isIdent) {
                        addIdentOrError()
                    }
                    op = true
                } else if (tokenType === CssElementTypes.CSS_NUMBER) {
                    if (op) {
                        createErrorElement(message("parsing.error.plus.or.minus.expected"))
                    }
                    addToken()
                    if (this.isIdent) {
                        addIdentOrError()
                    }
                    op = true
                } else if (this.isIdent) {
                    if (op) {
                        createErrorElement(message("parsing.error.plus.or.minus.expected"))
                    }
                    addIdentOrError()
                }
            } else {
                expression.done(CssElementTypes.CSS_EXPRESSION)
                return CssElementTypes.CSS_RPAREN == tokenType
            }
        }
        expression.done(CssElementTypes.CSS_EXPRESSION)
        return false
    }

    /**
     * Tries An+B first, then single selector pieces: an ident, '*' or '&', a hash with an optional
     * attribute, a string, a combinator, or an attribute, pseudo or class. The piece lands in one
     * CSS_TERM, and a token that none of these take is reported and consumed.
     */
    protected open fun parsePseudoTerm(): Boolean {
        val tokenType = tokenType
        if (!isIdent(tokenType) && !isSimpleSelectorStart() && !SELECTORS_HIERARCHY_TOKENS.containsNullable(tokenType)
                && tokenType !== CssElementTypes.CSS_HASH
                && tokenType !== CssElementTypes.CSS_PERIOD
                && tokenType !== CssElementTypes.CSS_COLON
                && tokenType !== CssElementTypes.CSS_LBRACKET
                && tokenType !== CssElementTypes.CSS_NUMBER
                && tokenType !== CssElementTypes.CSS_ASTERISK
                && tokenType !== CssElementTypes.CSS_STRING_TOKEN
                && tokenType !== CssElementTypes.CSS_MINUS
        ) {
            return false
        }

        val term = createCompositeElement()
        if (!parsePseudoExpression()) {
            if (this.isIdent) {
                addIdentOrError()
            } else if (isSimpleSelectorStart()) {
                if (this.isIdent) {
                    addIdentOrError()
                } else {
                    addToken()
                }
            } else if (tokenType === CssElementTypes.CSS_HASH) {
                addToken()
                parseAttribute()
            } else if (tokenType === CssElementTypes.CSS_STRING_TOKEN) {
                parseCssString()
            } else if (SELECTORS_HIERARCHY_TOKENS.contains(tokenType)) {
                addToken()
            } else if (!parseAttribute() && !parsePseudo() && !parseClass() && tokenType != null) {
                createErrorElement(message("parsing.error.unexpected.token"))
                addToken()
            }
        }

        term.done(CssElementTypes.CSS_TERM)
        return true
    }

    /**
     * Works like parseTermList without stop elements: commas are consumed as separators, and the
     * list ends quietly at ';', '}', '!important', ')' or the end. Any other unparsable token gets
     * a 'term expected' error and is consumed.
     */
    private fun parsePseudoTermList() {
        val termList = createCompositeElement()
        val taken = this.parsePseudoTerm()

        if (!taken) {
            createTermExpectedErrorElement()
        }

        while (!isDone) {
            var type = tokenType
            if (type === CssElementTypes.CSS_COMMA) {
                addToken()
            }

            if (this.parsePseudoTerm()) {
            } else {
                type = tokenType
                if (this.isDone || type === CssElementTypes.CSS_SEMICOLON || type === CssElementTypes.CSS_RBRACE ||
                        type === CssElementTypes.CSS_IMPORTANT || type === CssElementTypes.CSS_RPAREN
                ) {
                    break
                }
                createTermExpectedErrorElement()
                addToken()
            }
        }

        termList.done(CssElementTypes.CSS_TERM_LIST)
    }

    /**
     * A URL token beginning with '#{' is accepted on its own. A string token and then a URL token
     * ending in '}' are also consumed when they follow.
     */
    private fun parseJsfResource(): Boolean {
        if (tokenType !== CssElementTypes.CSS_URL) {
            return false
        }

        val tokenText = tokenText
        if (tokenText != null && tokenText.startsWith("#{")) {
            addToken()
            if (tokenType !== CssElementTypes.CSS_STRING_TOKEN) {
                return true
            }

            addToken()
            if (tokenType === CssElementTypes.CSS_URL) {
                val tokenText = this.tokenText
                if (tokenText != null && tokenText.endsWith("}")) {
                    addToken()
                }
            }
            return true
        }
        return false
    }

    /**
     * Lets subclasses parse the URI content in their own way.
     *
     * @return true to skip parsing by the rules below
     */
    protected open fun parseUriContent(): Boolean {
        return false
    }

    /**
     * 'url(' then '(' then the content: the parseUriContent hook, a string, a '#{' reference, or a
     * raw URL token, and an error otherwise. ')' is always expected.
     */
    protected fun parseUri(): Boolean {
        if (tokenType !== CssElementTypes.CSS_URI_START) {
            return false
        }

        val uri = createCompositeElement()
        addToken() // 'uri('

        addLParenOrError()
        if (!parseUriContent() && !parseCssString() && !parseJsfResource()) {
            if (tokenType === CssElementTypes.CSS_URL) {
                addToken()
            } else {
                createErrorElement(message("parsing.error.url.or.string.expected"))
            }
        }

        addRParenOrError() // ')'
        uri.done(CssElementTypes.CSS_URI)
        return true
    }

    /**
     * When a sign came first and whitespace separates it from the number, returns true without
     * consuming anything, so the term holds only the sign. A unit ident or '%' joins the number
     * only if it starts where the number ends: '10px' and '50%' are one term each, while '10 px'
     * is two terms.
     */
    private fun parseNumberTerm(minusPlusEndOffset: Int): Boolean {
        if (tokenType !== CssElementTypes.CSS_NUMBER) {
            return false
        }

        if (minusPlusEndOffset != -1 && minusPlusEndOffset != builder.currentOffset) {
            // the unary operator - or + isn't tight-coupled with the number term
            return true
        }

        val numberTerm = createCompositeElement()
        // Raw start of the token after the number, which is where the number ends; it is compared
        // with the unit's offset after whitespace is skipped.
        val numberEnd = builder.rawTokenTypeStart(1)
        addToken()
        val tokenType = tokenType
        val identStart = builder.currentOffset
        // tight-coupled ident
        if (isIdent(tokenType) && tokenType !== CssElementTypes.CSS_MINUS || tokenType === CssElementTypes.CSS_PERCENT) {
            if (numberEnd == identStart) {
                addToken()
            }
        }// else ident separated with whitespace is a new term
        numberTerm.done(CssElementTypes.CSS_NUMBER_TERM)
        return true
    }

    fun supportsNestedBlocks(): Boolean {
        return true
    }

    /**
     * Skips a block by counting braces instead of parsing it, and collapses everything into one
     * element of blockElementType that parse can later take as a root. Returns false, consuming
     * nothing, when not at '{'. For '{ a { b } c }' the level rises to 2 and falls back to 0, and
     * the loop stops right after the final '}'. expression() content is consumed by
     * parseExpression rather than counted.
     */
    fun skipDeclarationBlockAndCollapse(blockElementType: SyntaxElementType): Boolean {
        if (tokenType !== CssElementTypes.CSS_LBRACE) {
            return false
        }

        var isInMixin = false
        var blockLevel = 0
        val declarationBlock = createCompositeElement()
        // A marker opened after each '{' or ';'. Each one is dropped when the next is set, and the
        // last is dropped at the end.
        var lastLBraceOrSemicolon: SyntaxTreeBuilder.Marker? = createCompositeElement()
        while (!isDone) {
            val currentToken = tokenType
            // In a page block, a margin rule or other at-rule advances to its '{', and that block
            // is skipped and collapsed as a separate declaration block.
            if (shouldSkipAtRule(
                          blockElementType,
                          currentToken
                    )
            ) {
                advanceUntil(CssElementTypes.CSS_LBRACE)
                skipDeclarationBlockAndCollapse(declarationBlockElementType)
            } else if (currentToken === CssElementTypes.CSS_EXPRESSION) {
                parseExpression()
            } else if (currentToken === CssElementTypes.CSS_LBRACE) {
                if (blockLevel == 0 || supportsNestedBlocks() || isInMixin) {
                    lastLBraceOrSemicolon?.drop()
                    addSingleToken()
                    lastLBraceOrSemicolon = createCompositeElement()
                    blockLevel++
                    continue
                } else {
                    lastLBraceOrSemicolon?.rollbackTo()
                    lastLBraceOrSemicolon = null
                }
                break
            } else if (currentToken === CssElementTypes.CSS_RBRACE) {
                // Returning to level 0 ends the block right after its closing '}'. A '}' at a
                // deeper level only closes a nested block and clears the mixin flag.
                blockLevel--
                addSingleToken()
                if (blockLevel != 0) {
                    isInMixin = false
                } else {
                    break
                }
            } else if (currentToken === CssElementTypes.CSS_SEMICOLON) {
                lastLBraceOrSemicolon?.drop()
                addSingleToken()
                lastLBraceOrSemicolon = createCompositeElement()
                continue
            } else {
                // At depth one or more, an ident starting with '--' sets isInMixin to whether ':'
                // and '{' follow, as in '--m: {'. Any other such ident clears it.
                if (blockLevel > 0 && currentToken === CssElementTypes.CSS_IDENT) { //possible mixin
                    val tokenText = tokenText
                    if (tokenText != null && tokenText.startsWith("--")) {
                        isInMixin = lookAhead(1) === CssElementTypes.CSS_COLON && lookAhead(2) === CssElementTypes.CSS_LBRACE
                    }
                }
                addSingleToken()
            }
        }

        lastLBraceOrSemicolon?.drop()
        declarationBlock.collapse(blockElementType)

        declarationBlock.setCustomEdgeTokenBinders(commentsBeforeBinder, null)
        return true
    }

    private fun shouldSkipAtRule(
            blockElementType: SyntaxElementType,
            currentToken: SyntaxElementType?
    ): Boolean {
        return (blockElementType === pageBlockElementType && pageOrAtRule(currentToken))
    }

    private fun pageOrAtRule(currentToken: SyntaxElementType?): Boolean {
        return currentToken === CssElementTypes.CSS_PAGE_MARGIN_SYM || currentToken === CssElementTypes.CSS_ATKEYWORD
    }

    companion object {
        /**
         * Matched with Array.contains, so the comparison is case-sensitive.
         */
        val PSEUDOS_ACCEPTING_SELECTOR = arrayOf("global", "local", "is", "not", "where", "has", "host", "host-context", "slotted", "deep")
      
        /**
         * Combinator tokens between compound selectors. '+' is one of them, so it also counts as a
         * selector start in isRulesetStart and in pseudo terms.
         */
        val SELECTORS_HIERARCHY_TOKENS : SyntaxElementTypeSet = syntaxElementTypeSetOf(
          CssElementTypes.CSS_GT,
          CssElementTypes.CSS_GT_GT_GT,
          CssElementTypes.CSS_SLASHED_COMBINATOR,
          CssElementTypes.CSS_HAT,
          CssElementTypes.CSS_CAT,
          CssElementTypes.CSS_PLUS,
          CssElementTypes.CSS_TILDA
        )

        /**
         * Returns 0 when the list is exactly one whitespace token and tokens.size otherwise, so an
         * empty list also gives 0.
         */
        private val EMPTY_BEFORE_WITH_MORE_THAN_ONE_WHITESPACE_R = object : WhitespacesAndCommentsBinder {
            // a single whitespace token stays outside the element
            override fun getEdgePosition(
                    tokens: List<SyntaxElementType>,
                    atStreamEdge: Boolean,
                    getter: WhitespacesAndCommentsBinder.TokenTextGetter
            ): Int =
                (if (tokens.size == 1 && tokens[0] === CssElementTypes.CSS_WHITE_SPACE) 0 else tokens.size)
        }
    }
}
