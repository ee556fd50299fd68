/*
 * Picks a move for the side to move by negamax with alpha-beta over material only, with every
 * score taken from the side to move's view. The candidates are shuffled first, so ties between
 * equal scores are broken at random.
 */
package com.example.chessapp.engine

/** Alpha-beta search on material; [depth] is the AI level in plies. */
object ChessAi {
    private val value = mapOf(PieceType.PAWN to 100, PieceType.KNIGHT to 300, PieceType.BISHOP to 310, PieceType.ROOK to 500, PieceType.QUEEN to 900, PieceType.KING to 0)

    /**
     * Each root move is searched with a full window and its score negated, because the score is
     * from the opponent's view. Returns null when there are no legal moves.
     */
    fun bestMove(board: Board, depth: Int): Move? = ChessEngine.legalMoves(board).shuffled()
        .maxByOrNull { -search(ChessEngine.applyMove(board, it), depth - 1, -1_000_000, 1_000_000) }

    private fun search(b: Board, depth: Int, alpha: Int, beta: Int): Int {
        // The leaf score is own material minus the opponent's; kings count 0.
        if (depth <= 0) return b.squares.sumOf { p -> p?.let { (if (it.color == b.sideToMove) 1 else -1) * value.getValue(it.type) } ?: 0 }
        val moves = ChessEngine.legalMoves(b)
        // A mate scores lower the more depth remains, so quicker mates are preferred; stalemate
        // scores 0.
        if (moves.isEmpty()) return if (ChessEngine.isInCheck(b, b.sideToMove)) -100_000 - depth else 0
        var best = alpha
        for (m in moves) {
            // The child's score is negated and the window flipped to (-beta, -best). Once best
            // reaches beta, the remaining moves cannot change the parent's choice.
            best = maxOf(best, -search(ChessEngine.applyMove(b, m), depth - 1, -beta, -best))
            if (best >= beta) break
        }
        return best
    }
}
