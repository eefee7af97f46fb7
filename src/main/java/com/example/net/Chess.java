/*
 * Holds one game piece: its side, its kind ("none", "link" or "virus"), its board cell and the
 * drawable id used to draw it. The constructor and showimage find the kind's index in names and
 * read the same index from redId or blackId. hideimage swaps in the index-0 image. changeName
 * switches the kind and returns updated link and virus counts, which the caller must keep and pass
 * back on the next call.
 */
package com.example.net;

public class Chess {
    private int imageId; // 图片ID
    private int player;//阵营
    private String name;//名称
    private int row;//行
    private int col;//列
    public final static int RED = 2;
    public final static int BLACK = 1;
    /**
     * Both id arrays follow the order of names (0 none, 1 link, 2 virus); blackId serves any
     * player value other than RED.
     */
    int[] blackId = {R.drawable.none1, R.drawable.link1, R.drawable.virus1};
    int[] redId = {R.drawable.none2, R.drawable.link2, R.drawable.virus2};
    int boost = 0;

    int check = 0;//检测之中的节点功能

    int notfound = 0;//节点未被访问

    String[] names = {"none", "link", "virus"};
    private int num;//编号

    /**
     * If name matches no entry in names, imageId keeps its default of 0.
     */
    public Chess(int player, String name, int num) {
        this.player = player;
        this.name = name;
        this.num = num;
        if (player == RED) {
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name)) {
                    this.imageId = redId[i];
                    break;
                }
        } else {
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name)) {
                    this.imageId = blackId[i];
                    break;
                }
        }
    }

    public void setCheck(int becheck) {
        check = becheck;//是否连接病毒
    }

    public int getCheck() {
        return check;
    }

    public void benotfound() {
        // Only sets the flag to 1; no method in this class clears it again.
        notfound = 1;//设为不可达
    }

    public int getnotfound() {
        return notfound;
    }

    public void setBoost(int setboost) {
        boost = setboost;//设为加速器
    }

    public int getBoost() {
        return boost;
    }


    public int getNum() {
        return num;
    }//编号

    public int getPlayer() {//阵营
        return player;
    }

    public String getName() {
        return name;
    }//名称

    public void setName(String setname) {
        name = setname;
    }//设置名称

    /**
     * Restores the real image after hideimage, because hideimage never changes name.
     */
    public void showimage() {
        if (player == RED) {
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name)) {
                    this.imageId = redId[i];
                    break;
                }
        } else {
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name)) {
                    this.imageId = blackId[i];
                    break;
                }
        }
    }


    /**
     * Only the image changes; name and the counts seen by changeName stay as they were.
     */
    public void hideimage() {//显示为未知棋子
        if (player == RED) {
            this.imageId = redId[0];
        } else {
            this.imageId = blackId[0];
        }
    }

    // 切换棋子类型，返回更新后的link和virus计数
    public int[] changeName(int link, int virus) {
        // Each kind is capped at 4. Example: a "none" piece with link=4 and virus=2 becomes
        // "virus" and returns {4,3}.
        for (int i = 0; i < 3; i++) {
            if (names[i].equals(name)) {
                if (i == 0) {
                    if (link < 4) {
                        link++;
                        name = names[1];
                        if (player == RED)
                            this.imageId = redId[1];
                        else this.imageId = blackId[1];
                        break;
                    } else if (virus < 4) {
                        virus++;
                        name = names[2];
                        if (player == RED)
                            this.imageId = redId[2];
                        else this.imageId = blackId[2];
                        break;
                    } else {
                        // With both kinds at their cap, the piece stays "none" and both counts are
                        // set to exactly 4.
                        link = 4;
                        virus = 4;
                    }
                } else if (i == 1) {
                    // Turning a link into a virus moves one from the link count to the virus
                    // count; if virus is already 4, name, image and counts stay unchanged.
                    if (virus < 4) {
                        link--;
                        virus++;
                        name = names[2];
                        if (player == RED)
                            this.imageId = redId[2];
                        else this.imageId = blackId[2];
                        break;
                    }
                } else if (i == 2) {
                    if (link < 4) {
                        virus--;
                        link++;
                        name = names[1];
                        if (player == RED)
                            this.imageId = redId[1];
                        else this.imageId = blackId[1];
                        break;
                    }
                }
            }
        }
        // A new array is returned each call: index 0 is link, index 1 is virus.
        return new int[]{link, virus};
    }

    public int getImageId() {
        return imageId;
    }//图片ID

    public void setPos(int row, int col) {//以行、列定位
        this.row = row;
        this.col = col;
    }

    public int getRow() {//行
        return row;
    }

    public int getCol() {//列
        return col;
    }
}
