/*
 * Splits the context's sorted lexemes into runs of overlapping lexemes and returns one path per
 * run to the context. Each run grows through addMixedLexeme. When smart mode is on and a run holds
 * more than one lexeme, find builds non-overlapping readings of it and emits the best one by
 * LexemePath's ordering instead of the whole run. find works on one mutable path, alternating
 * forwardSearch and backwardSearch, and keeps a snapshot after each step.
 */
package org.wltea.analyzer.core;

import java.util.Deque;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * IK分词歧义裁决器
 */
class IKArbitrator {

    IKArbitrator() {}

    void process(AnalyzeContext context) {
        QuickSortSet orgLexemes = context.getLexemes();
        Lexeme orgLexeme = orgLexemes.pollFirst();

        LexemePath crossPath = new LexemePath();
        while(orgLexeme != null) {
            // A false return means orgLexeme starts outside the run's span, so the run is complete
            // and is flushed before a new one begins.
            if(!crossPath.addMixedLexeme(orgLexeme)) {
                // 找出与crossPath对于最佳路径
                if(crossPath.size() == 1 || !context.beSmart()) {
                    // crossPath没有歧义 或者 不做歧义处理
                    // 直接输出当前crossPath
                    context.addLexemePath(crossPath);
                } else {
                    // 对当前的crossPath进行歧义处理
                    QuickSortSet.Cell headCell = crossPath.getHead();
                    LexemePath judgeResult = find(headCell);
                    // 输出歧义处理结果judgeResult
                    context.addLexemePath(judgeResult);
                }

                // 把orgLexeme加入新的crossPath中
                crossPath = new LexemePath();
                // The lexeme that closed the old run must seed the new one, or it would be
                // dropped.
                crossPath.addMixedLexeme(orgLexeme);
            }
            orgLexeme = orgLexemes.pollFirst();
        }

        // 处理最后的path
        if(crossPath.size() == 1 || !context.beSmart()) {
            // crossPath没有歧义 或者 不做歧义处理
            // 直接输出当前crossPath
            context.addLexemePath(crossPath);
        } else {
            // 对当前的crossPath进行歧义处理
            QuickSortSet.Cell headCell = crossPath.getHead();
            LexemePath judgeResult = find(headCell);
            // 输出歧义处理结果judgeResult
            context.addLexemePath(judgeResult);
        }
    }

    /**
     * 歧义识别
     */
    private LexemePath find(QuickSortSet.Cell lexemeCell){
        // 候选路径集合
        TreeSet<LexemePath> pathOptions = new TreeSet<>();
        // 当前词元链并不是最理想的，还需要评估
        LexemePath option = new LexemePath();

        {
            Deque<QuickSortSet.Cell> nextConflictLexemes = forwardSearch(lexemeCell, option);
            // -v- candidate
            pathOptions.add(option.clone());
            // Conflicts come off the deque last-found first. The deque returned by the inner
            // forwardSearch is discarded, so candidates only branch on conflicts from the first
            // pass.
            while (!nextConflictLexemes.isEmpty()) {
                QuickSortSet.Cell head = nextConflictLexemes.pop();
                backwardSearch(head.getLexeme(), option);
                forwardSearch(head, option);
                // -v- candidate
                pathOptions.add(option.clone());
            }
        }

        // 返回集合中的最优方案
        return pathOptions.first();
    }

    /**
     * 向前遍历，添加词元，构造一个无歧义词元组合
     */
    private Deque<QuickSortSet.Cell> forwardSearch(QuickSortSet.Cell option, LexemePath path) {
        Deque<QuickSortSet.Cell> nextConflictLexemes = new LinkedList<>();

        QuickSortSet.Cell cursor = option;
        while (cursor != null && cursor.getLexeme() != null) {
            if (!path.addUnmixedLexeme(cursor.getLexeme())) {
                // 词元交叉，添加失败则加入nextConflictLexemes
                nextConflictLexemes.push(cursor);
            }
            cursor = cursor.getNext();
        }

        return nextConflictLexemes;
    }

    /**
     * 向后遍历，移除LexemePath中与Lexeme存在歧义的词元
     */
    private void backwardSearch(Lexeme lexeme, LexemePath path){
        // removeTail keeps start but pulls end back to the new tail, so the loop stops once the
        // lexeme lies past the remaining span; an emptied path (start and end -1) never overlaps.
        while (path.validateMix(lexeme)) {
            path.removeTail();
        }
    }

}
