/*
 * Formats one stack frame into a compact single-line label.
 */
package com.melvira.tdlogger.ui

// 把调用栈帧格式化为“简单类名.方法名:行号”。
internal object ClosePortFrameFormatter : (StackTraceElement) -> CharSequence {
    override fun invoke(element: StackTraceElement): CharSequence {
        val className = element.className
        // A name with no dot stays whole, so "a.b.Foo", "run", 42 gives "Foo.run:42".
        return className.substringAfterLast('.') +
            "." +
            element.methodName +
            ":" +
            element.lineNumber
    }
}
