/*
 * Runs one side of a networked two-player game on an 8×8 board as an Android View: it draws the
 * board, turns taps into piece choices, moves, captures, end-zone exits and four skills, and
 * mirrors each action to the peer as a pipe-separated text line over a TCP socket. startJoin
 * connects from a Timer thread, sends "join|" and starts MessageThread, which applies the peer's
 * commands after flipping rows and columns (7 − r) and shifting piece numbers by 8. Play has two
 * phases: while choice_finish is false, taps on own pieces set their names until all eight go out
 * as "chosen"; afterwards canPlay gates each turn, cleared by every local action and set again
 * when a peer action such as move, eat or wall arrives. The touch listener and MessageThread both
 * change map, allChess and the counters, and the screen follows through updateOnUI, which posts
 * invalidate so onDraw repaints everything from that state.
 */
package com.example.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Layout is in absolute pixels: the header is scaled to 1080×350 at the top, the board bitmap to
 * 1080×1285 at y=450, cell (r, c) has its top-left corner at (55 + c·W, 605 + r·W), the skill bar
 * sits at y=1825 and the buttons and tip near y=1960–2000. Touch mapping and drawing share these
 * numbers, so they must change together.
 */
public class ClientView extends View{

    /**
     * ROW and COL also mirror the peer's coordinates: a cell (r, c) sent by the peer is (ROW−1−r,
     * COL−1−c) here, so (0, 3) becomes (7, 4).
     */
    public static final int ROW = 8;//设置行数
    public static final int COL = 8;//设置列数
    public static final int MARGINTOP = 450;//给棋盘上侧留出的空距
    /**
     * The cell origin's y is MARGINTOP + MARGINLEFT + 100 = 605, so MARGINLEFT shifts the board
     * down as well as right; the drawing code and the tap mapping both repeat that sum.
     */
    public static final int MARGINLEFT = 55;//给棋盘左侧留出的空距
    /**
     * Pieces 0–7 are BLACK and start on rows 0–1; pieces 8–15 are RED and start on rows 6–7, each
     * piece 8 + k on the mirror of piece k's cell.
     */
    public static final int ALLCHESS= 16;
    /**
     * The player field becomes RED when "conn" arrives, so this side owns pieces 8–15; canMove and
     * the choice-phase loop use those indices directly.
     */
    public static final int RED= 2;//红方
    public static final int BLACK= 1;//黑方
    /**
     * In map, NULL (−1) marks an empty cell, −2 a wall placed from this side, −3 a wall reported
     * by the peer, and 0–15 the allChess index of the piece standing there.
     */
    public static final int NULL= -1;//无棋子
    /**
     * Cell size in pixels. The skill bar and the end-zone slots are placed at fixed pixels, so
     * changing W alone does not resize the layout.
     */
    public static final int W = 122;

    private boolean isMove;
    /**
     * A piece keeps its index for the whole game; a captured piece or one that left through the
     * end zone is set to null, which is why onDraw skips nulls and the message handlers check
     * isPiece first.
     */
    private volatile Chess[] allChess = new Chess[ALLCHESS];
    private PrintWriter pw;
    /**
     * map and allChess must agree: whenever map[r][c] holds i, allChess[i] is positioned at (r,
     * c), so each move below writes the new cell, clears the old one and calls setPos.
     */
    private volatile int[][] map = new int[ROW][COL];//初始化棋盘阵营的数组
    private final ExecutorService executorService; //线程池
    /**
     * Holds the own piece picked by the last tap; onDraw outlines it in red and shades its legal
     * targets, and under skill 4 it is the first of the two pieces to swap.
     */
    private Chess firstSelect; // 记录第一次点击选择
    /**
     * Stays 0 until "conn" sets it to RED; since every piece is BLACK or RED, taps during the
     * choice phase match no piece before that.
     */
    private int player; // 记录是否是我方
    /**
     * context is the constructor's Context cast to MainActivity, so the view must be created with
     * that activity; it serves runOnUiThread and addContentView, while mainActivity is used only
     * once the connection is open.
     */
    private MainActivity context;
    private MainActivity mainActivity;

    /**
     * True only while it is this side's turn; each local action clears it, and onDraw shades legal
     * moves only when it is set.
     */
    private volatile boolean canPlay;
    private AlertDialog dialog;
    private final Button btnMusic;

    /**
     * link and virus are handed to Chess.changeName on each choice-phase tap and replaced by the
     * two values it returns.
     */
    private volatile int link =0;
    private volatile int virus =0;
    //我方数据
    private volatile int eat_link1 =0; //对方吃掉我link
    private volatile int eat_link2 =0; //我吃掉对方link
    private volatile int eat_virus1 =0;
    private volatile int eat_virus2 =0;
    /**
     * getin counts own pieces that left through the end zone and bein counts peer pieces that left
     * on this side; onDraw shows one slot per piece for counts 1 to 4.
     */
    private volatile int getin=0; //我进入终点
    private volatile int bein=0; //对方进入我终点
    private volatile int bein_num=0; //对方进入我终点的棋子编号
    private volatile int getin_type=0; //我进入终点棋子图片
    private volatile int bein_type; //对方进入我终点棋子图片
    /**
     * getin_link and getin_virus are running totals sent whole in each "getin"; bein_link and
     * bein_virus are overwritten with the peer's totals rather than added to.
     */
    private volatile int getin_link=0;
    private volatile int getin_virus=0;
    private volatile int bein_link=0;
    private volatile int bein_virus=0;
    private boolean isMuted=false; // 是否静音
    /**
     * Active skill: 0 none, 1 boost, 2 check, 3 firewall, 4 notfound, matching the four bar icons
     * left to right; onDraw frames icon number skill in red.
     */
    private int skill=0; 
    /**
     * check_chance and notfound_chance each allow one use per game and are reset only by
     * restartGame.
     */
    private boolean check_chance=true;
    /**
     * boost_num is the allChess index of this side's boosted piece; in both boost fields −1 means
     * no boost.
     */
    private int boost_num=-1;
    private int boost_num2=-1;
    /**
     * wall_chance is false while this side's wall stands and turns true again when that wall is
     * removed, so at most one own wall exists at a time.
     */
    private boolean wall_chance=true;
    private boolean notfound_chance=true;
    /**
     * Set once all eight own pieces have names other than "none"; until then taps only change
     * names and no move is possible.
     */
    boolean choice_finish; // 布子完成？

    /**
     * tvTip shows status text and is written only through setTip, so the reader and Timer threads
     * can change it.
     */
    private TextView tvTip;
    /**
     * LinkTip1 and VirusTip1 (y=360, above the board) show eat_link1 and eat_virus1, while
     * LinkTip2 and VirusTip2 (y=1750, below it) show eat_link2 and eat_virus2, so each pair sits
     * beside the side that did the capturing.
     */
    private TextView LinkTip1;
    private TextView VirusTip1;
    private TextView LinkTip2;
    private TextView VirusTip2;
    private Button btnNewGame;

    /**
     * Created on the Timer thread in startJoin, then shared by sendMes's executor thread and
     * MessageThread, and closed in onDetachedFromWindow.
     */
    private Socket socket;
    private String ip;

    private int port;

    /**
     * Builds the controls, starts the music, lays out the pieces and installs the touch listener,
     * but opens no connection; startJoin must be called before any message can be sent or
     * received.
     */
    public ClientView(Context context, String ip, int port, MainActivity mainActivity) {
        super(context);

        this.port = port;
        this.ip = ip;
        this.mainActivity = mainActivity;
        this.context = (MainActivity) context;
        //创建一个可重用固定线程数的线程池: one thread, so messages leave in the order sent
        executorService = Executors.newFixedThreadPool(1);

        // Music starts at construction; the mute button's listener keeps this player and switches
        // both channels between volume 0 and 1.
        final MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.bgm06);
        mediaPlayer.start();

        // The same parameters, width WRAP_CONTENT and height 120 px, are used for all five added
        // views; their places come from setX and setY rather than from a layout.
        final ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 120);//宽度和高度
        btnNewGame = new Button(context);
        // Stays disabled until the peer's "conn" enables it on the UI thread.
        btnNewGame.setEnabled(false);
        // 新开始按钮位置
        btnNewGame.setX(10);
        btnNewGame.setY(1960);
        btnNewGame.setBackgroundResource(R.drawable.btn_blue);
        btnNewGame.setText("重新开始");
        btnNewGame.setTextColor(Color.WHITE);
        btnNewGame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets locally first, then tells the peer; the "restart" handler there only
                // calls restartGame and sends nothing back, so the exchange ends after one
                // message.
                restartGame();
                sendMes("restart|");
            }
        });
        this.context.addContentView(btnNewGame, param);

        btnMusic = new Button(context);

        // 音乐按钮位置
        btnMusic.setX(800);
        btnMusic.setY(1960);
        btnMusic.setBackgroundResource(R.drawable.btn_blue);
        btnMusic.setText("静音");
        btnMusic.setTextColor(Color.WHITE);
        btnMusic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMuted flips after the volume change, so it always describes the state just
                // set, and the label names what the next click will do.
                if (isMuted) {
                    mediaPlayer.setVolume(1.0f,1);
                    btnMusic.setText("静音");
                } else {
                    mediaPlayer.setVolume(0.0f,0);
                    btnMusic.setText("解除静音");
                }
                isMuted = !isMuted;
            }
        });
        this.context.addContentView(btnMusic, param);

        tvTip = new TextView(context);
        tvTip.setText("等待连接...");
        tvTip.setX(350);
        tvTip.setY(2000);
        this.context.addContentView(tvTip,param);

        LinkTip1= new TextView(context);
        LinkTip1.setText("Link:"+eat_link1);
        LinkTip1.setX(350);
        LinkTip1.setY(360);
        this.context.addContentView(LinkTip1,param);

        VirusTip1 = new TextView(context);
        VirusTip1.setText("Virus:"+eat_virus1);
        VirusTip1.setX(600);
        VirusTip1.setY(360);
        this.context.addContentView(VirusTip1,param);

        LinkTip2= new TextView(context);
        LinkTip2.setText("Link:"+eat_link2);
        LinkTip2.setX(350);
        LinkTip2.setY(1750);
        this.context.addContentView(LinkTip2,param);

        VirusTip2 = new TextView(context);
        VirusTip2.setText("Virus:"+eat_virus2);
        VirusTip2.setX(600);
        VirusTip2.setY(1750);
        this.context.addContentView(VirusTip2,param);

        // The board is filled before the listener is installed, so the first tap already finds
        // pieces in map.
        initMapAndChess();

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!isMove) {
                            // Converts the tap to board cells: a tap at (300, 700) gives x = 245
                            // and y = 95, which divide to column 2, row 0.
                            int x = ((int) event.getX() - MARGINLEFT);
                            int y = ((int) event.getY() - MARGINTOP -MARGINLEFT-100);

                            // Integer division truncates toward zero, so a tap up to one cell left
                            // of or above the board still lands in column or row 0; y0 turns
                            // negative only for taps at least W pixels above row 0 (screen y ≤
                            // 483), which the end-zone exit relies on.
                            int x0=x/ W;
                            int y0=y/ W;

                            // 当开局时选择棋子
                            if (!choice_finish) {
                                // Choice phase: each tap on an own piece changes its name, and the
                                // phase ends, with the names sent, once none of pieces 8–15 is
                                // left as "none".
                                if (x0 >= 0 && x0< COL && y0 >= 0 && y0 < ROW) {
                                    setTip("请选择link or virus!");
                                    int pos= map[y0][x0];
                                    // A break here leaves the whole action switch, so the repaint
                                    // at the end of the tap is skipped.
                                    if (pos==NULL) break;
                                    Chess temp = allChess[pos];
                                    if (temp.getPlayer()!= player) break;
                                    else {
                                        // changeName receives the current counts and returns the
                                        // new pair, which replaces link and virus before the
                                        // repaint.
                                        int[] values = temp.changeName(link,virus); // 改变link/virus数量
                                        link = values[0];
                                        virus = values[1];
                                        updateOnUI();
                                        // Walks own pieces 8–15 in index order; the first one
                                        // still named "none" ends the tap with nothing sent, so
                                        // "chosen" goes out only when all eight are set, and
                                        // setname[k] holds piece 8 + k, which the peer's "chosen"
                                        // handler writes to its piece k, the mirrored counterpart.
                                        String[] setname = new String[8];
                                        for(int i=8;i<ALLCHESS;i++) {
                                            if(allChess[i].getName()=="none"){
                                                choice_finish=false;
                                                return false;
                                            }
                                            else{
                                                choice_finish=true;
                                                setname[i - 8] = allChess[i].getName();
                                            }
                                        }
                                        // Eight names follow the command word, and the trailing
                                        // pipe is dropped by split on the receiving side, which
                                        // therefore sees nine fields.
                                        sendMes("chosen|"+setname[0]+"|"+setname[1]+"|"+setname[2]+"|"+setname[3]+"|"+setname[4]+"|"+setname[5]+"|"+setname[6]+"|"+setname[7]+"|");
                                        setTip("设置完毕，等待对方");
                                    }
                                }
                            } else {
                                // Outside this side's turn every tap is ignored, skill buttons
                                // included.
                                if (!canPlay) {
                                    return false;
                                }
                                else{
                                    // 使用技能4且已选中第一个棋子时
                                    if(skill==4&&firstSelect!=null){
                                        // Skill 4 with a first piece already picked: a skill
                                        // button drops that piece and switches mode, a second tap
                                        // on the same piece deselects it, and a tap on another own
                                        // piece opens the swap choice.
                                        if(x0==2&&y0>=10&&y0<=11){
                                            firstSelect=null;
                                            // Both branches enter boost mode; when a boost is
                                            // already placed the tip only warns, and the next tap
                                            // on an own piece moves or cancels it.
                                            if(boost_num==-1){
                                                skill=1;
                                                updateOnUI();
                                            }
                                            else{
                                                skill=1;
                                                setTip("当前已使用boost!");
                                                updateOnUI();
                                            }
                                        }
                                        if(x0==3&&y0>=10&&y0<=11){
                                            firstSelect=null;
                                            // check mode can be entered only while check_chance is
                                            // set; otherwise the current mode stays and only the
                                            // tip changes.
                                            if(check_chance) {
                                                skill = 2;
                                                updateOnUI();
                                            }
                                            else {
                                                setTip("check次数已用完!");
                                                updateOnUI();
                                            }
                                        }
                                        if(x0==4&&y0>=10&&y0<=11){
                                            firstSelect=null;
                                            skill=3;
                                            updateOnUI();
                                        }
                                        if(x0==5&&y0>=10&&y0<=11){
                                            firstSelect=null;
                                            skill=4;
                                            updateOnUI();
                                        }
                                        // 选择第二个己方棋子
                                        if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ){
                                            // Only cells holding a piece go on; empty cells and
                                            // both wall codes are ignored.
                                            if(map[y0][x0]!=-1&&map[y0][x0]!=-2&&map[y0][x0]!=-3){
                                                int pos = map[y0][x0];
                                                // Tapping the same piece again clears the selection.
                                                if(pos==map[firstSelect.getRow()][firstSelect.getCol()]){ // 选择同棋子后反选
                                                    firstSelect=null;
                                                    updateOnUI();
                                                    break;
                                                }
                                                else if(allChess[pos].getPlayer()==player){
                                                    // 选中第二个棋子来交换位置
                                                    int posnn= map[firstSelect.getRow()][firstSelect.getCol()];
                                                    // The first piece's index and cell (posnn, ynn, xnn)
                                                    // and the second's (pos, yn, xn) are copied now
                                                    // because the dialog listener runs later and clears
                                                    // firstSelect, so it works only from these copies.
                                                    int ynn= firstSelect.getRow(),xnn= firstSelect.getCol();
                                                    int yn= allChess[pos].getRow();
                                                    int xn= allChess[pos].getCol();
                                                    // Both pieces get the notfound mark and lose their
                                                    // check mark before the choice is made, so they look
                                                    // the same whether or not the swap happens.
                                                    allChess[pos].benotfound();
                                                    allChess[posnn].benotfound();
                                                    allChess[pos].setCheck(0);
                                                    allChess[posnn].setCheck(0);
                                                    updateOnUI();
                                                    // 弹窗选择是否要交换
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    // Nothing is sent and the turn continues until one
                                                    // of the two items is picked; closing the dialog
                                                    // without a choice leaves skill 4 and the selection
                                                    // as they are.
                                                    builder.setTitle("选择一项");
                                                    final String[] tips = {"交换","不交换"};
                                                    builder.setItems(tips, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            switch(which){
                                                                case 0:
                                                                    // Swaps the two map cells and positions, then moves
                                                                    // the boost flag to the other piece, so the boost
                                                                    // stays on the square rather than with the piece:
                                                                    // after swapping a boosted piece at (6, 3) with one
                                                                    // at (7, 5), the boost belongs to whichever piece
                                                                    // now stands at (6, 3).
                                                                    Log.d("server", "换");
                                                                    // 进行交换
                                                                    map[ynn][xnn]=pos;
                                                                    map[yn][xn]=posnn;
                                                                    allChess[pos].setPos(ynn,xnn);
                                                                    allChess[posnn].setPos(yn,xn);
                                                                    if(allChess[pos].getBoost()==1){
                                                                        allChess[pos].setBoost(0);
                                                                        allChess[posnn].setBoost(1);
                                                                        boost_num=posnn;
                                                                    }
                                                                    else if(allChess[posnn].getBoost()==1){
                                                                        allChess[posnn].setBoost(0);
                                                                        allChess[pos].setBoost(1);
                                                                        boost_num=pos;
                                                                    }
                                                                    notfound_chance=false;
                                                                    canPlay=false;
                                                                    firstSelect=null;
                                                                    skill=0;
                                                                    // Sends both indices without cells; the peer finds
                                                                    // the pieces by number, subtracts 8 and swaps them
                                                                    // on its own map.
                                                                    sendMes("notfound|"+pos+"|"+posnn+"|");
                                                                    updateOnUI();

                                                                    break;
                                                                case 1:
                                                                    Log.d("server", "不换");
                                                                    notfound_chance=false;
                                                                    canPlay=false;
                                                                    firstSelect=null;
                                                                    skill=0;
                                                                    // Same fields as a swap; the peer's handler marks
                                                                    // and hides both pieces in either case and differs
                                                                    // only in whether it exchanges them.
                                                                    sendMes("nonotfound|"+pos+"|"+posnn+"|");
                                                                    updateOnUI();
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                    updateOnUI();
                                                }
                                            }
                                        }

                                    }
                                    else{
                                        // 已选中棋子时进行移动
                                        if(skill==0&&firstSelect!=null){
                                            // Normal move with a piece selected: a map lookup with
                                            // an off-board row or column throws
                                            // ArrayIndexOutOfBoundsException, which the catch
                                            // below turns into the end-zone exit or ignores.
                                            try {
                                                // The boost and check buttons end the tap with
                                                // break; the firewall and notfound buttons fall
                                                // through to the map lookup, where row 10 or 11
                                                // throws and the catch does nothing because y0 is
                                                // not negative.
                                                if(x0==2&&y0>=10&&y0<=11){
                                                    firstSelect=null;
                                                    if(boost_num==-1){
                                                        skill=1;
                                                        updateOnUI();
                                                    }
                                                    else{
                                                        skill=1;
                                                        setTip("当前已使用boost!");
                                                        updateOnUI();
                                                    }
                                                    break;
                                                }
                                                if(x0==3&&y0>=10&&y0<=11){
                                                    firstSelect=null;
                                                    if(check_chance) {
                                                        skill = 2;
                                                        updateOnUI();
                                                    }
                                                    else {
                                                        setTip("check次数已用完!");
                                                        updateOnUI();
                                                    }
                                                    break;
                                                }
                                                if(x0==4&&y0>=10&&y0<=11){
                                                    firstSelect=null;
                                                    skill=3;
                                                    updateOnUI();
                                                }
                                                if(x0==5&&y0>=10&&y0<=11){
                                                    firstSelect=null;
                                                    if(notfound_chance) {
                                                        skill = 4;
                                                        updateOnUI();
                                                    }
                                                    else {
                                                        setTip("notfound次数已用完!");
                                                        updateOnUI();
                                                    }
                                                }

                                                // Empty target: the piece's index is read from its
                                                // old cell before that cell is cleared, then the
                                                // position and the turn are updated and the move is
                                                // sent.
                                                if(map[y0][x0]==-1){
                                                    if (canMove(y0, x0)) {
                                                        int pos= map[firstSelect.getRow()][firstSelect.getCol()];
                                                        map[y0][x0]= pos;
                                                        map[firstSelect.getRow()][firstSelect.getCol()]= -1;
                                                        firstSelect.setPos(y0,x0);
                                                        canPlay=false;
                                                        firstSelect=null;
                                                        // Moving piece 12 from (6, 3) to (5, 3) sends
                                                        // "move|12|5|3|", which the peer applies to its
                                                        // piece 4 at (7−5, 7−3) = (2, 4).
                                                        sendMes("move|"+pos+"|"+y0+"|"+x0+"|");
                                                        setTip("对方下");
                                                        updateOnUI();
                                                    }
                                                }
                                                else if(map[y0][x0]==-2||map[y0][x0]==-3){ //墙，无法移动
                                                    break;
                                                }
                                                else{
                                                    // An own piece replaces the selection; a peer piece
                                                    // is captured when canMove allows the target.
                                                    int pos= map[y0][x0];
                                                    if (allChess[pos].getPlayer()== player) {
                                                        firstSelect= allChess[pos];
                                                        updateOnUI();
                                                        break;
                                                    } else {
                                                        if (canMove(y0, x0)) {
                                                            // The captured piece's index is already saved in
                                                            // pos, so its cell can be overwritten before its
                                                            // name and boost are read from allChess[pos].
                                                            map[firstSelect.getRow()][firstSelect.getCol()]= -1;
                                                            map[y0][x0]= firstSelect.getNum();
                                                            firstSelect.setPos(y0,x0);

                                                            // Only "link" and "virus" pieces count; taking a
                                                            // piece with any other name changes no counter.
                                                            if(allChess[pos].getName().equals("link")){//吃link
                                                                eat_link2 += 1;
                                                            }
                                                            else if(allChess[pos].getName().equals("virus")){ // 吃virus
                                                                eat_virus2 += 1;
                                                            }
                                                            // If the captured piece carried the peer's boost,
                                                            // that boost is forgotten.
                                                            if(allChess[pos].getBoost()==1){
                                                                boost_num2=-1;
                                                            }
                                                            // All four counters travel with the capture so the
                                                            // peer can replace its own, and the "eat" is queued
                                                            // before any "winner" or "loser" that whoWin adds,
                                                            // keeping that order on the wire.
                                                            newdatatip();
                                                            sendMes("eat|"+firstSelect.getNum()+"|"+y0+"|"+x0+"|"+eat_link1+"|"+eat_link2+"|"+eat_virus1+"|"+eat_virus2+"|");
                                                            updateOnUI();
                                                            whoWin();

                                                            firstSelect=null;
                                                            // The captured piece leaves allChess last; its cell
                                                            // already holds the capturing piece, so onDraw no
                                                            // longer finds it.
                                                            allChess[pos]=null;
                                                            canPlay=false;
                                                            updateOnUI();
                                                        }
                                                    }
                                                }
                                            }
                                            // 移动至终点
                                            catch (ArrayIndexOutOfBoundsException e) {
                                                // Reached by any tap outside the board's rows or
                                                // columns during a normal move; only a tap at least
                                                // one cell above the board, with the selected piece
                                                // on row 0 in column 3 or 4, takes the piece out.
                                                if(y0<0){
                                                    // 棋子位于终点格时点击棋盘外，进入终点
                                                    if((firstSelect.getCol()==3||firstSelect.getCol()==4)&&firstSelect.getRow()==0){
                                                        if(firstSelect.getName().equals("link")){
                                                            getin_link+=1;
                                                        }
                                                        else if(firstSelect.getName().equals("virus")){
                                                            getin_virus+=1;
                                                        }
                                                        // Sent before the piece is cleared because it
                                                        // carries the piece's row and column: when piece 11
                                                        // at (0, 3) is this side's second link to leave and
                                                        // no virus has left, it sends "getin|2|0|11|0|3|"
                                                        // and the peer clears (7, 4).
                                                        sendMes("getin|"+getin_link+"|"+getin_virus+"|"+firstSelect.getNum()+"|"+firstSelect.getRow()+"|"+firstSelect.getCol()+"|");
                                                        getin+=1;
                                                        // onDraw paints every filled getin slot with this
                                                        // image, so all slots show the piece that left last.
                                                        getin_type=firstSelect.getImageId();
                                                        // The cell still points at the selected piece, so
                                                        // the boost check and the null write find it through
                                                        // map before the cell is cleared.
                                                        if(allChess[map[firstSelect.getRow()][firstSelect.getCol()]].getBoost()==1){
                                                            boost_num=-1;
                                                        }
                                                        allChess[map[firstSelect.getRow()][firstSelect.getCol()]]=null;
                                                        map[firstSelect.getRow()][firstSelect.getCol()]= -1;
                                                        firstSelect=null;
                                                        canPlay=false;
                                                        updateOnUI();
                                                        whoWin();
                                                    }
                                                }
                                            }
                                        }
                                        else if(skill==0){
                                            // Skill 0 with nothing selected: a skill button
                                            // switches mode and a tap on an own piece selects it.
                                            // The bar test holds because the bar is drawn at y =
                                            // 1825, and 1825 − 605 = 1220 = 10·W, so row 10 covers
                                            // it; the icons at x = 299, 421, 543 and 665 give
                                            // columns (299 − 55)/122 = 2 through 5.
                                            if(x0==2&&y0>=10&&y0<=11){
                                                if(boost_num==-1){
                                                    skill=1;
                                                    updateOnUI();
                                                }
                                                else{
                                                    skill=1;
                                                    setTip("当前已使用boost!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==3&&y0>=10&&y0<=11){
                                                if(check_chance) {
                                                    skill = 2;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("check次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==4&&y0>=10&&y0<=11){
                                                skill=3;
                                                updateOnUI();
                                            }
                                            if(x0==5&&y0>=10&&y0<=11){
                                                if(notfound_chance) {
                                                    skill = 4;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("notfound次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            // 选择己方棋子
                                            if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ){
                                                if(map[y0][x0]!=-1&&map[y0][x0]!=-2&&map[y0][x0]!=-3){
                                                    Chess temp = allChess[map[y0][x0]];
                                                    if (temp.getPlayer()== player)
                                                        firstSelect= temp;
                                                }
                                            }
                                        }
                                        else if(skill==4){
                                            // Skill 4 before the first piece is picked: the
                                            // notfound button turns the skill off again, and a tap
                                            // on an own piece makes it the first of the pair.
                                            if(x0==2&&y0>=10&&y0<=11){
                                                if(boost_num==-1){
                                                    skill=1;
                                                    updateOnUI();
                                                }
                                                else{
                                                    skill=1;
                                                    setTip("当前已使用boost!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==3&&y0>=10&&y0<=11){
                                                if(check_chance) {
                                                    skill = 2;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("check次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==4&&y0>=10&&y0<=11){
                                                skill=3;
                                                updateOnUI();
                                            }
                                            if(x0==5&&y0>=10&&y0<=11){
                                                skill=0;
                                                updateOnUI();
                                            }
                                            if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ){
                                                if(map[y0][x0]!=-1&&map[y0][x0]!=-2&&map[y0][x0]!=-3){
                                                    Chess temp = allChess[map[y0][x0]];
                                                    if (temp.getPlayer()== player)
                                                        firstSelect= temp;
                                                }
                                            }
                                        }
                                        else if(skill==1){
                                            // Boost mode: the boost button turns it off, and a tap
                                            // on an own piece places, moves or removes the boost,
                                            // ending the turn.
                                            if(x0==2&&y0>=10&&y0<=11){
                                                skill=0;
                                                updateOnUI();
                                            }
                                            if(x0==3&&y0>=10&&y0<=11){
                                                if(check_chance) {
                                                    skill = 2;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("check次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==4&&y0>=10&&y0<=11){
                                                skill=3;
                                                updateOnUI();
                                            }
                                            if(x0==5&&y0>=10&&y0<=11){
                                                if(notfound_chance) {
                                                    skill = 4;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("notfound次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            // boost己方棋子
                                            if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ){
                                                if(map[y0][x0]!=-1&&map[y0][x0]!=-2&&map[y0][x0]!=-3){
                                                    int pos = map[y0][x0];
                                                    if (allChess[pos].getPlayer()== player) {
                                                        skill = 0;
                                                        // The previous boost flag is cleared first, so at
                                                        // most one own piece is boosted; tapping that same
                                                        // piece then sends "noboost" and leaves none.
                                                        if(boost_num!=-1){
                                                            allChess[boost_num].setBoost(0);
                                                        }
                                                        if(pos!=boost_num){
                                                            allChess[pos].setBoost(1);
                                                            boost_num=pos;
                                                            canPlay=false;
                                                            sendMes("boost|"+pos+"|"+y0+"|"+x0+"|");
                                                        }
                                                        else{ // 再次选中已boost的棋子则取消
                                                            canPlay=false;
                                                            boost_num=-1;
                                                            sendMes("noboost|"+pos+"|"+y0+"|"+x0+"|");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else if(skill==2){
                                            // Check mode: a tap on a peer piece marks it, sends
                                            // its index and uses up check for the game.
                                            if(x0==2&&y0>=10&&y0<=11){ //boost
                                                if(boost_num==-1){
                                                    skill=1;
                                                    updateOnUI();
                                                }
                                                else{
                                                    skill=1;
                                                    setTip("当前已使用boost!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==3&&y0>=10&&y0<=11){
                                                skill=0;
                                                updateOnUI();
                                            }
                                            if(x0==4&&y0>=10&&y0<=11){
                                                skill=3;
                                                updateOnUI();
                                            }
                                            if(x0==5&&y0>=10&&y0<=11){
                                                if(notfound_chance) {
                                                    skill = 4;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("notfound次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ){
                                                if(map[y0][x0]!=-1&&map[y0][x0]!=-2&&map[y0][x0]!=-3){
                                                    int pos = map[y0][x0];
                                                    // Only peer pieces can be checked; tapping an own
                                                    // piece keeps the mode.
                                                    if (allChess[pos].getPlayer()!= player) {
                                                        allChess[pos].showimage();
                                                        allChess[pos].setCheck(1);
                                                        skill = 0;
                                                        check_chance = false;
                                                        canPlay = false;
                                                        sendMes("check|" + pos + "|");
                                                    }
                                                }
                                            }
                                        }
                                        else if(skill==3){
                                            // Firewall mode: an empty cell gets this side's wall
                                            // if none stands, and a tap on that wall removes it;
                                            // both end the turn.
                                            if(x0==2&&y0>=10&&y0<=11){ //boost
                                                if(boost_num==-1){
                                                    skill=1;
                                                    updateOnUI();
                                                }
                                                else{
                                                    skill=1;
                                                    setTip("当前已使用boost!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==3&&y0>=10&&y0<=11){
                                                if(check_chance) {
                                                    skill = 2;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("check次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            if(x0==4&&y0>=10&&y0<=11){
                                                skill=0;
                                                updateOnUI();
                                            }
                                            if(x0==5&&y0>=10&&y0<=11){
                                                if(notfound_chance) {
                                                    skill = 4;
                                                    updateOnUI();
                                                }
                                                else {
                                                    setTip("notfound次数已用完!");
                                                    updateOnUI();
                                                }
                                            }
                                            // 墙
                                            if(x0>=0&&x0<COL&&y0>=0&&y0<ROW ) {
                                                int pos = map[y0][x0];
                                                // Any piece or a peer wall (−3) refuses the wall, so
                                                // a tap on the peer's wall only shows the tip.
                                                if (map[y0][x0] != -1&&map[y0][x0] != -2) {
                                                    setTip("有子，不能使用firewall");
                                                    updateOnUI();
                                                }
                                                else if(wall_chance&&map[y0][x0]==-1){
                                                    map[y0][x0]=-2;
                                                    skill=0;
                                                    wall_chance=false;
                                                    setTip("使用firewall");
                                                    // Field 1 carries the cell's previous code, and the
                                                    // last field is 0 to place or 1 to remove; placing
                                                    // at (2, 5) sends "wall|-1|2|5|0|" and the peer
                                                    // stores −3 at (5, 2).
                                                    sendMes("wall|"+pos+"|"+y0+"|"+x0+"|0|");
                                                    canPlay=false;
                                                }
                                                else if (!wall_chance&&map[y0][x0]==-2){
                                                    map[y0][x0]=-1;
                                                    skill=0;
                                                    wall_chance=true;
                                                    setTip("取消使用firewall");
                                                    sendMes("wall|"+pos+"|"+y0+"|"+x0+"|1|");
                                                    canPlay=false;
                                                }
                                                updateOnUI();
                                            }

                                        }
                                    }
                                }
                            }
                            // Repaints after every tap that did not leave the switch early through
                            // a break.
                            updateOnUI();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }

    /**
     * The socket is opened on a Timer thread because Android refuses network access on the main
     * thread; the reader starts only after "join|" has been queued, and a failed connection is
     * only logged, leaving the tip at its waiting text.
     */
    public void startJoin() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    socket = new Socket(ip, port);
                    setTip("已连接");
                    mainActivity.setMyIp();
                    sendMes("join|");
                    MessageThread messageThread = new MessageThread();
                    messageThread.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * The board is discarded with its screen: closing the socket also ends MessageThread.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * set the tip
     * @param s
     */
    private void setTip(final String s) {
        // The text change is posted to the UI thread, so the Timer and reader threads can call
        // this.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTip.setText(s);
            }
        });
    }

    /**
     * Posts a label refresh to the UI thread; the counters are read when the runnable runs, so the
     * labels show their values at that moment.
     */
    private void newdatatip(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinkTip1.setText("Link:"+eat_link1);
                LinkTip2.setText("Link:"+eat_link2);
                VirusTip1.setText("Virus:"+eat_virus1);
                VirusTip2.setText("Virus:"+eat_virus2);
            }
        });

    }

    /**
     * Each message runs on the pool's single thread, in the order sent, with a new writer around
     * the same socket stream. println ends the message with the line break the peer reads up to.
     */
    private void sendMes(final String s) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A failed write is only logged; the message is dropped and not retried.
                try {
                    pw = new PrintWriter(socket.getOutputStream());
                    pw.println(s);
                    pw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads newline-terminated commands from the peer. It spins on ready() and stops when the socket
     * is closed or an IOException occurs.
     */
    class MessageThread extends Thread {
        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(socket.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                while (!socket.isClosed()) {
                    if (br.ready()) {
                        // readLine strips the line break that println added on the sending side.
                        String cmd = br.readLine();
                        // split takes a regular expression, hence the escaped pipe, and drops
                        // trailing empty strings: "move|12|5|3|" yields four fields, which is what
                        // the length checks below count.
                        String[] array = cmd.split("\\|");
                        int pos;
                        int movePos;
                        int eoriginalPos;
                        int emovePos;
                        int originalPos;
                        int x2;
                        int y2;
                        int x1;
                        int y1;
                        int y,x,ex2,ey2,ex1,ey1;
                        int yn,xn,ynn,xnn;
                        int wall;
                        int posn,posnn;
                        int nposn,nposnn;
                        try {
                        // Each case checks the field count and, where it indexes pieces or cells,
                        // isPiece and onBoard before touching map or allChess; a bad number throws
                        // NumberFormatException, which skips just that message.
                        switch (array[0]) {
                            case "conn": // 链接对方成功
                                // The peer's "conn" makes this side RED with pieces 8–15 and
                                // starts the choice phase; only then can the restart button be
                                // used.
                                player=RED;
                                canPlay=false;
                                setTip("选择你的link or virus");
                                updateOnUI();
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnNewGame.setEnabled(true);
                                    }
                                });
                                break;
                            // If this side had finished choosing before the peer's "chosen"
                            // arrived, it moves first; otherwise canPlay stays false until the
                            // peer's first action arrives.
                            case "chosen": // 双方已选择完毕
                                if (array.length < 9) break;
                                setTip("对方已选择完毕");
                                if(choice_finish){
                                    setTip("双方选择完毕，开始游戏，你先下");
                                    canPlay=true;
                                }
                                // Peer name k + 1 goes to piece k, the mirror of the peer's piece
                                // 8 + k.
                                for (int i = 0; i < 8; i++) {
                                    if (allChess[i] != null) {
                                        allChess[i].setName(array[i+1]);
                                    }
                                }
                                updateOnUI();
                                break;

                            case "move": // 对方移动
                                if (array.length < 4) break;
                                // Peer numbers and cells are mirrored: "move|12|5|3|" moves piece
                                // 4 to (2, 4) here.
                                originalPos = Integer.valueOf(array[1]) -8;
                                y2= ROW-Integer.valueOf(array[2]) -1 ;
                                x2= COL-Integer.valueOf(array[3]) -1 ;
                                if (!isPiece(originalPos) || !onBoard(y2, x2)) break;

                                y1= allChess[originalPos].getRow();
                                x1= allChess[originalPos].getCol();

                                // The target's old value is read before being overwritten; if it
                                // held a piece, that piece is removed, so a move onto an occupied
                                // cell also takes it.
                                movePos= map[y2][x2];
                                map[y1][x1]=-1;
                                map[y2][x2]= originalPos;
                                allChess[originalPos].setPos(y2,x2);
                                if(movePos>=0){
                                    if(allChess[movePos]!= null){
                                        allChess[movePos]= null;
                                    }
                                }

                                // The peer's move hands the turn back to this side.
                                canPlay=true;
                                setTip("我下");
                                updateOnUI();
                                whoWin();
                                break;

                            case "eat": // 对方吃
                                if (array.length < 8) break;
                                eoriginalPos = Integer.valueOf(array[1]) -8;
                                ey2= ROW-Integer.valueOf(array[2]) -1 ;
                                ex2= COL-Integer.valueOf(array[3]) -1 ;
                                // The peer's counters are swapped pairwise: its eat_link2 (pieces
                                // it took) is this side's eat_link1 (pieces taken from here), and
                                // likewise for virus.
                                int eatLink1=Integer.parseInt(array[5]);
                                int eatLink2=Integer.parseInt(array[4]);
                                int eatVirus1=Integer.parseInt(array[7]);
                                int eatVirus2=Integer.parseInt(array[6]);
                                if (!isPiece(eoriginalPos) || !onBoard(ey2, ex2)) break;

                                ey1= allChess[eoriginalPos].getRow();
                                ex1= allChess[eoriginalPos].getCol();

                                emovePos= map[ey2][ex2];
                                map[ey1][ex1]=-1;
                                map[ey2][ex2]= eoriginalPos;
                                allChess[eoriginalPos].setPos(ey2,ex2);

                                if(emovePos>=0){
                                    if(allChess[emovePos]!= null){
                                        // If the captured own piece carried this side's boost,
                                        // boost_num is cleared so a new boost can be placed.
                                        if(allChess[emovePos].getBoost()==1){
                                            boost_num=-1;
                                        }
                                        allChess[emovePos]= null;
                                    }
                                }
                                // The four counters are replaced from the message rather than
                                // incremented, so both sides end with the same totals.
                                synchronized (this){
                                    eat_link1=eatLink1;
                                    eat_link2=eatLink2;
                                    eat_virus1=eatVirus1;
                                    eat_virus2=eatVirus2;
                                }
                                newdatatip();
                                canPlay=true;
                                setTip("我下");
                                updateOnUI();
                                whoWin();
                                break;

                            // For "getin|2|0|11|0|3|", the peer's piece 11 is piece 3 here,
                            // cleared from (7, 4), and bein_link becomes 2.
                            case "getin": // 对方进终点
                                if (array.length < 6) break;
                                synchronized (this){
                                    int inLink=Integer.parseInt(array[1]);
                                    int inVirus=Integer.parseInt(array[2]);
                                    int inNum=Integer.parseInt(array[3]);
                                    y=ROW-Integer.parseInt(array[4])-1;
                                    x=COL-Integer.parseInt(array[5])-1;
                                    // A break inside the synchronized block leaves both the block
                                    // and the switch, so nothing is counted for an invalid piece.
                                    if (!isPiece(inNum-8) || !onBoard(y, x)) break;
                                    // The totals are copied, but bein is incremented, so it counts
                                    // "getin" messages.
                                    bein_link=inLink;
                                    bein_virus=inVirus;
                                    bein_num=inNum;
                                    bein+=1;
                                    // If the exiting peer piece was boosted, boost_num2 is
                                    // cleared.
                                    if(allChess[bein_num-8].getBoost()==1){
                                        boost_num2=-1;
                                    }
                                    allChess[bein_num-8]= null;
                                    map[y][x]=-1;
                                }

                                canPlay=true;
                                updateOnUI();
                                whoWin();
                                break;
                            // The previous peer boost flag is cleared before the new one is set,
                            // as on the sending side.
                            case "boost": // 对方使用boost
                                if (array.length < 2) break;
                                int boostPos=Integer.parseInt(array[1]);
                                if (!isPiece(boostPos-8)) break;
                                if(boost_num2!=-1 && isPiece(boost_num2-8)){
                                    allChess[boost_num2-8].setBoost(0);
                                }
                                // Stored in the peer's numbering (8..15), which is why every use
                                // subtracts 8.
                                boost_num2=boostPos;
                                allChess[boost_num2-8].setBoost(1);
                                setTip("对方boost了");
                                canPlay=true;
                                updateOnUI();
                                break;

                            // Clears the flag on the named piece and forgets the peer's boost.
                            case "noboost": // 对方取消boost
                                if (array.length < 2) break;
                                int noBoostPos=Integer.parseInt(array[1]);
                                if (!isPiece(noBoostPos-8)) break;
                                allChess[noBoostPos-8].setBoost(0);
                                boost_num2=-1;
                                setTip("对方取消boost了");
                                canPlay=true;
                                updateOnUI();
                                break;

                            // The peer names one of this side's pieces in its own numbering (0–7),
                            // so adding 8 gives the index here: "check|3|" marks piece 11.
                            case "check": // 对方使用check
                                if (array.length < 2) break;
                                int pos2= Integer.parseInt(array[1]);
                                if (!isPiece(pos2+8)) break;
                                allChess[pos2+8].setCheck(1);

                                setTip("对方check了");
                                canPlay=true;
                                updateOnUI();
                                break;

                            // The last field is 1 to remove and anything else to place; the peer's
                            // wall is stored as −3, which onDraw shows with a different image and
                            // which firewall mode here can neither place over nor remove.
                            case "wall": // 对方使用firewall
                                if (array.length < 5) break;
                                pos= Integer.parseInt(array[1]);
                                y= ROW -Integer.parseInt(array[2])-1;
                                x= COL -Integer.parseInt(array[3])-1;
                                wall=Integer.parseInt(array[4]);
                                if (!onBoard(y, x)) break;
                                if(wall==1){
                                    map[y][x]=-1;
                                }
                                else{
                                    map[y][x]=-3;
                                }

                                setTip("对方使用firewall");
                                canPlay=true;
                                updateOnUI();
                                break;

                            // The peer swapped two of its own pieces: both lose any check mark,
                            // are hidden and get the notfound mark, and the boost flag is moved so
                            // it stays on the same square, as on the sender.
                            case "notfound": // 对方使用404 notfound，进行交换
                                if (array.length < 3) break;
                                posn=Integer.parseInt(array[1]);
                                posnn=Integer.parseInt(array[2]);
                                if (!isPiece(posn-8) || !isPiece(posnn-8)) break;
                                allChess[posn-8].setCheck(0);
                                allChess[posnn-8].setCheck(0);
                                allChess[posn-8].hideimage();
                                allChess[posnn-8].hideimage();
                                ynn= allChess[posnn-8].getRow();
                                xnn= allChess[posnn-8].getCol();
                                yn= allChess[posn-8].getRow();
                                xn= allChess[posn-8].getCol();
                                allChess[posn-8].benotfound();
                                allChess[posnn-8].benotfound();
                                if(allChess[posn-8].getBoost()==1){
                                    allChess[posn-8].setBoost(0);
                                    allChess[posnn-8].setBoost(1);
                                    boost_num2=posnn;
                                }
                                else if(allChess[posnn-8].getBoost()==1){
                                    allChess[posnn-8].setBoost(0);
                                    allChess[posn-8].setBoost(1);
                                    boost_num2=posn;
                                }
                                // The cells come from the pieces' positions on this board, so no
                                // mirroring is needed.
                                map[ynn][xnn]=posn-8;
                                map[yn][xn]=posnn-8;
                                allChess[posn-8].setPos(ynn,xnn);
                                allChess[posnn-8].setPos(yn,xn);

                                setTip("对方使用404 notfound");
                                canPlay=true;
                                updateOnUI();
                                break;
                            // Same marking as "notfound" without moving the pieces.
                            case "nonotfound": // 对方使用404 notfound，不进行交换
                                if (array.length < 3) break;
                                nposn=Integer.parseInt(array[1]);
                                nposnn=Integer.parseInt(array[2]);
                                if (!isPiece(nposn-8) || !isPiece(nposnn-8)) break;
                                allChess[nposn-8].setCheck(0);
                                allChess[nposnn-8].setCheck(0);
                                allChess[nposn-8].hideimage();
                                allChess[nposnn-8].hideimage();

                                allChess[nposn-8].benotfound();
                                allChess[nposnn-8].benotfound();

                                setTip("对方使用404 notfound");
                                canPlay=true;
                                updateOnUI();
                                break;

                            // "winner" comes from the side that won, so here it means the peer has
                            // won; "loser" below means this side has.
                            case "winner":
                                setTip("对方赢了");
                                canPlay = false;
                                updateOnUI();
                                break;

                            case "loser":
                                setTip("我方赢了");
                                canPlay = false;
                                updateOnUI();
                                break;

                            // Only restartGame runs; nothing is sent back, which keeps the restart
                            // from bouncing between the two sides.
                            case "restart": // 对方重新开始
                                restartGame();
                                break;

                            default:
                                break;
                        }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                // A read error ends the thread, after which no more peer actions are applied.
                e.printStackTrace();
            }
        }
    }

    /**
     * True when (row, col) is a cell of the 8×8 board.
     */
    private boolean onBoard(int row, int col) {
        return row >= 0 && row < ROW && col >= 0 && col < COL;
    }

    /**
     * True when index names a piece still in play; negative, too large or removed indices give
     * false.
     */
    private boolean isPiece(int index) {
        return index >= 0 && index < allChess.length && allChess[index] != null;
    }

    // 判断选中的棋子能否走到该位置
    private boolean canMove(int toRow, int toCol) {
        // Decides whether firstSelect may go to (toRow, toCol), which must be on the board; used
        // for taps and for onDraw's shading of every cell.
        String name = firstSelect.getName();
        int fromRow = firstSelect.getRow();
        int fromCol = firstSelect.getCol();

        // Own pieces are 8–15 on this side, so a target holding one of them is refused; a peer
        // piece passes, which is how captures get through.
        for(int i=8;i<ALLCHESS;i++){
            if(map[toRow][toCol]==i)
                return false;
        }
        if(map[toRow][toCol]==-2||map[toRow][toCol]==-3)
            return false;


        // An unnamed piece moves one step up, down, left or right: from (6, 3) only (5, 3), (7,
        // 3), (6, 2) and (6, 4), occupancy aside.
        if ("none".equals(name)) {
            if (fromRow != toRow && fromCol != toCol)
                return false;

            return Math.abs(fromCol - toCol) == 1
                    || Math.abs(toRow - fromRow) == 1;
        } else if ("link".equals(name)||"virus".equals(name)) {
            // 走1步
            if(firstSelect.getBoost()==0){
                // Unboosted link or virus: the same single orthogonal step; the first test rejects
                // diagonals such as (6, 3) to (5, 4) and the second rejects longer moves such as
                // (6, 3) to (4, 3).
                if (fromRow != toRow && fromCol != toCol)
                    return false;
                if (Math.abs(fromCol - toCol) != 1
                        && Math.abs(toRow - fromRow) != 1) {
                    return false;
                }
            }
            // boost时
            else{
                // Boosted: at most two steps in total, straight or one diagonal; a straight
                // two-step needs the cell between empty, so (6, 3) to (4, 3) requires map[5][3] to
                // be −1.
                if(Math.abs(fromCol - toCol)+Math.abs(toRow - fromRow)>2) // 超过两步
                    return false;
                if(fromRow==toRow){
                    if(fromCol-toCol==2){
                        if(map[fromRow][fromCol-1]!=-1)
                            return false;
                    }
                    if(toCol-fromCol==2){
                        if(map[fromRow][fromCol+1]!=-1)
                            return false;}
                }
                if(fromCol==toCol){
                    if(fromRow-toRow==2){
                        if(map[fromRow-1][fromCol]!=-1)
                            return false;}
                    if(toRow-fromRow==2){
                        if(map[fromRow+1][fromCol]!=-1)
                            return false;}
                }


                // A one-cell diagonal, such as (6, 3) to (5, 4), is allowed when its target is not
                // a wall.
                if(Math.abs(fromCol - toCol) ==1){
                    if(Math.abs(fromRow - toRow) ==1){
                        if(map[toRow][toCol] == -2 || map[toRow][toCol] == -3)//斜走一格时目标不能是墙
                            return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * Clears every cell to NULL, then creates all sixteen pieces named "none" at their starting
     * cells, replacing any previous Chess objects.
     */
    private void initMapAndChess() {
        for (int y = 0; y < ROW; y++) {
            for (int x = 0; x < COL; x++) {
                map[y][x] = NULL;
            }
        }

        // Starting columns and rows for pieces 0–7: six on row 0, with pieces 3 and 4 one row
        // forward.
        int mapX[]= {0,1,2,3,4,5,6,7};
        int mapY[]= {0,0,0,1,1,0,0,0};

        String strings[] = {"none","none", "none", "none", "none",
                "none", "none", "none", "none", "none", "none", "none", "none" ,"none","none" ,"none" };

        for (int i = 0; i <allChess.length ; i++) {
            if (i<8) {
                int y = mapY[i];
                int x = mapX[i] ;
                allChess[i] = new Chess(BLACK, strings[i], i);
                map[y][x]=i;
                allChess[i].setPos(y,x);

            } else {
                // Piece 8 + k takes the mirror of piece k's cell: piece 11 goes to (7−1, 7−3) =
                // (6, 4).
                int y = ROW-mapY[i-8]-1 ;
                int x = COL-mapX[i-8]-1;
                allChess[i] = new Chess(RED, strings[i-8], i);
                map[y][x]=i;
                allChess[i].setPos(y,x);
            }
        }
    }

    /**
     * Paints in layers: header, board, skill bar, pieces with their marks, walls, skill frame,
     * selection frame, legal-move shading, then the exit slots; later layers cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        // Each frame decodes and scales every bitmap again, including one per piece.
        Bitmap head = BitmapFactory.decodeResource(getResources(), R.drawable.header);
        //新的图片，按设定的宽度压缩
        Bitmap head_new = getBitmap(head, 1080, 350);
        canvas.drawBitmap(head_new, 0, 0, paint);//要画的图片
        //画棋盘
        Bitmap board = BitmapFactory.decodeResource(getResources(), R.drawable.qipan1);

        Bitmap board_new = getBitmap(board, 1080, 1285);//新的图片，按设定的宽度压缩
        // Drawn at the same MARGINTOP that touch mapping subtracts.
        canvas.drawBitmap(board_new, 0, MARGINTOP, paint);//要画的图片


        {
            // The four skill icons sit side by side, W apart, from x = 299 = 55 + 2·W at y = 1825,
            // matching columns 2–5 of row 10 in the touch test.
            Bitmap boost = BitmapFactory.decodeResource(getResources(), R.drawable.boost2);
            Bitmap boost_new = getBitmap(boost, W, W);
            canvas.drawBitmap(boost_new, 299, 1825, paint);//要画的图片
        }
        {
            Bitmap check = BitmapFactory.decodeResource(getResources(), R.drawable.check2);
            Bitmap check_new = getBitmap(check, W, W);
            canvas.drawBitmap(check_new, 421, 1825, paint);//要画的图片
        }
        {
            Bitmap firewall = BitmapFactory.decodeResource(getResources(), R.drawable.wall2);
            Bitmap firewall_new = getBitmap(firewall, W, W);
            canvas.drawBitmap(firewall_new, 543, 1825, paint);//要画的图片
        }

        {
            Bitmap notfound = BitmapFactory.decodeResource(getResources(), R.drawable.notfound2);
            Bitmap notfound_new = getBitmap(notfound, W, W);
            canvas.drawBitmap(notfound_new, 665, 1825, paint);//要画的图片
        }
        // A piece at (r, c) is drawn at (55 + c·W, 605 + r·W); piece 11 at (6, 4) lands at (543,
        // 1337).
        for (Chess chess : allChess) {
            if (chess != null) {
                int x = chess.getCol() * W + MARGINLEFT;
                int y = chess.getRow() * W + MARGINTOP + MARGINLEFT + 100;
                Bitmap temp = BitmapFactory.decodeResource(getResources(), chess.getImageId());
                Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
                canvas.drawBitmap(temp_new, x, y, paint);//要画的图片
                Paint paint_x = new Paint();// 设置透明度
                // Boost, check and notfound marks are drawn over the piece at alpha 150 of 255 so
                // the piece shows through.
                paint_x.setAlpha(150);
                if(chess.getBoost()!=0) {
                    Bitmap boost_icon = BitmapFactory.decodeResource(getResources(), R.drawable.boost);
                    boost_icon = getBitmap(boost_icon, W, W);
                    canvas.drawBitmap(boost_icon, x, y, paint_x);
                }
                if(chess.getCheck()!=0) {
                    Bitmap check_icon = BitmapFactory.decodeResource(getResources(), R.drawable.check);
                    check_icon = getBitmap(check_icon, W, W);
                    canvas.drawBitmap(check_icon, x, y, paint_x);
                }
                if(chess.getnotfound()!=0) {
                    Bitmap notfound_icon = BitmapFactory.decodeResource(getResources(), R.drawable.notfound);
                    notfound_icon = getBitmap(notfound_icon, W, W);
                    canvas.drawBitmap(notfound_icon, x, y, paint_x);
                }
            }
        }
        for (int x = 0; x < COL; x++) {
            for (int y = 0; y < ROW; y++) {
                int xx =  x * W + MARGINLEFT;
                int yy = y * W + MARGINTOP + MARGINLEFT + 100;
                // Own walls (−2) use the same image as the firewall icon, and peer walls (−3) use
                // a separate one.
                if(map[y][x]==-2){
                    Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.wall2);
                    Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
                    canvas.drawBitmap(temp_new, xx, yy, paint);//要画的图片
                }
                if(map[y][x]==-3){
                    Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.wall1);
                    Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
                    canvas.drawBitmap(temp_new, xx, yy, paint);//要画的图片
                }
            }
        }
        // Frames the active skill's icon: skill 3 gives x = 2·122 + 55 + 244 = 543, the firewall
        // icon's x.
        if(skill!=0){
            paint.setColor(Color.RED);
            int[] posX = new int[5];
            int x = (skill-1)*W + MARGINLEFT+244;


            int y0 = 1825;

            posX[0] =x;
            posX[1] =x+W ;
            posX[2] =x+W ;
            posX[3] =x;
            posX[4] =x;
            int[] posY = new int[5];
            posY[0] = y0;
            posY[1] = y0;
            posY[2] = y0+W;
            posY[3] = y0+W;
            posY[4] = y0;
            Path path = new Path();
            path.moveTo(posX[0], posY[0]);
            for (int i = 1; i < posX.length; i++) {
                path.lineTo(posX[i], posY[i]);
            }
            canvas.drawPath(path, paint);
        }

        // 画出方框
        if(firstSelect!=null){
            // Draws the same closed square path around the selected piece's cell.
            paint.setColor(Color.RED);
            int[] posX = new int[5];
            int x = firstSelect.getCol()*W + MARGINLEFT;
            int y = firstSelect.getRow()*W + MARGINTOP + MARGINLEFT + 100;
            posX[0] =x;
            posX[1] =x+W ;
            posX[2] =x+W ;
            posX[3] =x;
            posX[4] =x;
            int[] posY = new int[5];
            posY[0] = y;
            posY[1] = y;
            posY[2] = y+W;
            posY[3] = y+W;
            posY[4] = y;
            Path path = new Path();
            path.moveTo(posX[0], posY[0]);
            for (int i = 1; i < posX.length; i++) {
                path.lineTo(posX[i], posY[i]);
            }
            canvas.drawPath(path, paint);
        }




        //画出可走的位置
        Paint paint2 = new Paint();
        paint2.setColor(Color.GREEN);
        paint2.setAlpha(64);
        // Legal targets are shaded only on this side's turn with a piece selected and no skill
        // active; each cell passing canMove gets a green rectangle at alpha 64, inset 4 px at the
        // sides and 2 px at top and bottom.
        if (canPlay && firstSelect != null) {
            if (skill == 0) {
                for (int y = 0; y < ROW; y++) {
                    for (int x = 0; x < COL; x++) {
                        if (canMove(y, x)) {
                            int x0 = x * W + MARGINLEFT;
                            int y0 = y * W + MARGINTOP + MARGINLEFT + 100 ;
                            //画矩形
                            canvas.drawRect(x0 + 4, y0 + 2, x0 + W - 4, y0 + W - 2, paint2);
                        }
                    }
                }
            }
        }

        // Peer pieces that left on this side fill slots at y = 1598 from the left: x = 62, 202,
        // 760 and 900 (62 + W + 18 = 202); a count above 4 draws no slot.
        Bitmap none = BitmapFactory.decodeResource(getResources(), R.drawable.none1);
        Bitmap none_new = getBitmap(none, W, W);
        int bein_y=1598;
        if(bein==1){
            canvas.drawBitmap(none_new, 62, bein_y, paint);//要画的图片
        }
        if(bein==2){
            canvas.drawBitmap(none_new, 62, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 62+W+18, bein_y, paint);//要画的图片
        }
        if(bein==3){
            canvas.drawBitmap(none_new, 62, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 62+W+18, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 760, bein_y, paint);//要画的图片
        }
        if(bein==4){
            canvas.drawBitmap(none_new, 62, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 62+W+18, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 760, bein_y, paint);//要画的图片
            canvas.drawBitmap(none_new, 760+W+18, bein_y, paint);//要画的图片
        }

        // Own exits fill the same four x positions at y = 465, above the board, using getin_type.
        int getin_y=465;
        if(getin==1){
            Bitmap temp = BitmapFactory.decodeResource(getResources(), getin_type);
            Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
            canvas.drawBitmap(temp_new, 62, getin_y, paint);//要画的图片
        }
        if(getin==2){
            Bitmap temp = BitmapFactory.decodeResource(getResources(), getin_type);
            Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
            canvas.drawBitmap(temp_new, 62, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 62+W+18, getin_y, paint);//要画的图片
        }
        if(getin==3){
            Bitmap temp = BitmapFactory.decodeResource(getResources(), getin_type);
            Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
            canvas.drawBitmap(temp_new, 62, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 62+W+18, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 760, getin_y, paint);//要画的图片
        }
        if(getin==4){
            Bitmap temp = BitmapFactory.decodeResource(getResources(), getin_type);
            Bitmap temp_new = getBitmap(temp, W, W);//新的图片，按设定的宽度压缩
            canvas.drawBitmap(temp_new, 62, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 62+W+18, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 760, getin_y, paint);//要画的图片
            canvas.drawBitmap(temp_new, 760+W+18, getin_y, paint);//要画的图片
        }

    }
    /*
     * 图片的缩放方法
     *
     * @param rootImg
     *            ：源图片资源
     * @param w
     *            ：缩放后宽度
     * @param h
     *            ：缩放后高度
     * @return 缩放后的图片
     */
    private Bitmap getBitmap(Bitmap rootImg, int w, int h) {
        // Scales width and height independently to exactly w × h, so the aspect ratio is not kept:
        // a 244 × 122 image asked for 122 × 122 is halved horizontally only.
        int rW = rootImg.getWidth();
        int rH = rootImg.getHeight();
        float scaleWidth = ((float) w) / rW;
        float scaleHeight = ((float) h) / rH;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(rootImg, 0, 0, rW, rH, matrix, true);
    }

    /**
     * Resets every counter with its label, the selection and every skill flag, and puts all pieces
     * back to "none". It does not change player or the connection.
     */
    private void restartGame() {
        // Called from the button on the UI thread and from MessageThread on a peer "restart"; the
        // labels, tip and repaint go through the posting helpers, so either caller works.
        link =0;
        virus =0;

        //我方数据
        eat_link1 =0;
        eat_link2 =0;
        eat_virus1 =0;
        eat_virus2 =0;

        bein_link =0;
        bein_virus =0;
        getin_link =0;
        getin_virus =0;

        bein =0;
        getin=0;

        skill=0;
        check_chance=true;
        boost_num=-1;
        boost_num2=-1;
        wall_chance=true;
        notfound_chance=true;

        choice_finish=false;
        canPlay=false;
        firstSelect=null;

        // 初始化棋盘阵营
        initMapAndChess();
        newdatatip();

        setTip("已重新开始游戏");

        updateOnUI();
    }

    /**
     * This side wins when eat_virus1 + bein_virus or eat_link2 + getin_link reaches exactly 4 and
     * loses when eat_virus2 + getin_virus or eat_link1 + bein_link does; three peer links taken
     * plus one own link out gives 3 + 1 = 4. The word sent describes the sender's own result, and
     * the turn ends either way.
     */
    private void whoWin() {
        if (eat_virus1 + bein_virus == 4 || eat_link2 + getin_link == 4) {
            sendMes("winner|");
            canPlay = false;
            setTip("我方获胜");
            updateOnUI();
        } else if(eat_virus2 + getin_virus == 4 || eat_link1 + bein_link == 4) {
            sendMes("loser|");

            canPlay = false;
            setTip("对方获胜");
            updateOnUI();
        }
    }

    /**
     * invalidate must run on the UI thread, so the request is posted there and any thread can ask
     * for a repaint.
     */
    private void updateOnUI() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}
