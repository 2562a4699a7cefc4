/**
 * Animates a row of wave tiles 26 pixels apart that scroll left 10 pixels per update and wrap
 * around. Each tile's y and a separate head sprite ease toward a target. Each Bounds holds x in
 * left, current y in top, target y in right and step per update in bottom. Callers place it with
 * setCurrent and setTargetImmediate, start moves with setTarget, then call update and draw each
 * frame.
 */
public final class ScrollWave {
    public GameCanvas host;
    public int columnCount;
    public int frame;
    public int target;
    public Bounds[] columns;
    public Bounds head;
    public int wrapX;

    public ScrollWave(GameCanvas host) {
        this.host = host;
        // A 240-pixel canvas gives 240 / 26 + 3 = 12 tiles, laid out leftward from the right edge.
        columnCount = GameCanvas.canvasWidth / 26 + 3;
        columns = new Bounds[columnCount];
        head = new Bounds();

        for (int i = 0; i < columnCount; ++i) {
            columns[i] = new Bounds();
            columns[i].left = GameCanvas.canvasWidth - 26 * i;
            columns[i].bottom = 1;
        }

        // The leftmost tile's start, -46 in that example.
        wrapX = columns[columnCount - 1].left;
        frame = 0;
    }

    public final void setTarget(int newTarget) {
        target = newTarget;
        // Each column covers half the distance to the target per frame, measured from column 0,
        // and at least 1 pixel.
        int step = Math.abs(target - columns[0].top) / 2;
        if (step < 1) {
            step = 1;
        }

        // Example: top 100 and target 40 give step 30, so the tiles arrive in two updates; the
        // head is retargeted in update.
        for (int i = 0; i < columnCount; ++i) {
            columns[i].right = target;
            columns[i].bottom = step;
        }

    }

    public final void update() {
        ++frame;
        int next;
        // The head takes only targets more than 5 pixels off, closing a quarter of the gap per
        // update.
        if (head.right != target && Math.abs(head.right - target) > 5) {
            head.right = target;
            head.bottom = Math.abs(target - head.top) / 4;
            if (head.bottom < 1) {
                head.bottom = 1;
            }
        }

        for (int i = 0; i < columnCount; ++i) {
            columns[i].left -= 10;
            if (columns[i].top > columns[i].right) {
                columns[i].top -= columns[i].bottom;
                if (columns[i].top < columns[i].right) {
                    columns[i].top = columns[i].right;
                }
            } else if (columns[i].top < columns[i].right) {
                columns[i].top += columns[i].bottom;
                if (columns[i].top > columns[i].right) {
                    columns[i].top = columns[i].right;
                }
            }
        }

        if (head.top > head.right) {
            head.top -= head.bottom;
            if (head.top < head.right) {
                head.top = head.right;
            }
        } else if (head.top < head.right) {
            head.top += head.bottom;
            if (head.top > head.right) {
                head.top = head.right;
            }
        }

        // columns that scrolled off to the left are moved behind the next one
        for (int i = 0; i < columnCount; ++i) {
            // Tiles wrap in falling index order, so column i + 1 (column 0 after the last) is then
            // rightmost. Placing the wrapped tile 26 pixels right of it keeps the spacing.
            if (columns[i].left <= wrapX) {
                next = i + 1;
                if (next >= columnCount) {
                    next = 0;
                }

                columns[i].left = columns[next].left + 26;
            }
        }

    }

    public final void setCurrent(int value) {
        for (int i = 0; i < columnCount; ++i) {
            columns[i].top = value;
        }

        head.top = value;
    }

    public final void setTargetImmediate(int value) {
        for (int i = 0; i < columnCount; ++i) {
            columns[i].right = value;
        }

        head.right = value;
        target = value;
    }

    public final void draw(int x) {
        for (int i = 0; i < columnCount; ++i) {
            GameCanvas.graphics.drawImage(GameCanvas.waveImage, columns[i].left, columns[i].top, 0);
        }

        // Frame 11 while the head's target exceeds its y and 10 while it is smaller; otherwise
        // frames 4, 5 and 6 cycle.
        int spriteFrame = 4;
        if (head.right > head.top) {
            spriteFrame = 11;
        } else if (head.right < head.top) {
            spriteFrame = 10;
        } else if (frame % 3 == 1) {
            spriteFrame = 5;
        } else if (frame % 3 == 2) {
            spriteFrame = 6;
        }

        host.drawWave(host.waveSprite, x, head.top, spriteFrame);
    }
}
