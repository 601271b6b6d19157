/*
 * Runs a turn-based battle between the party's slots 0-2 and up to three enemies on a fixed
 * 176x208 screen, with all state held in static fields that update, paint and onKey share.
 * startBattle fills a 12-entry slot table and enters command input, where handleMenuInput and
 * handleTargetInput write one 6-int record per active member into actionQueue. startExecution then
 * appends enemy records from buildQueue and shuffles them. updateState walks each record through
 * dispatch, action, hit, damage float and HP application, waiting on eventFlags bits that
 * handleEvent clears when a sprite reports code 9. A round ends in rewards when every enemy has
 * status 10, or in defeat when all party slots are empty.
 */
package rpg;

import app.game.AnimationPlayer;
import app.game.EventListener;
import app.game.GameCanvas;
import app.game.SceneNode;
import app.game.TileSheet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements EventListener because every sprite made by createSprite registers this object, and
 * handleEvent is how animation progress reaches the state machine.
 */
public class BattleScene implements EventListener {

    // ========== 状态常量 ==========
    private static final int STATE_COMMAND          = 1;   // 己方输入指令
    /**
     * STATE_* values are only tested with == and switch, never ordered, so the gaps between them
     * carry no meaning.
     */
    private static final int STATE_DISPATCH         = 10;  // 准备当前单位的行动
    private static final int STATE_NEXT_ACTION      = 11;  // 转到队列中的下一个行动
    private static final int STATE_REWARD           = 12;  // 显示战后奖励
    private static final int STATE_DEFEAT           = 13;  // 己方全灭
    private static final int STATE_ESCAPE           = 14;  // 逃跑成功
    private static final int STATE_DAMAGE_SHOW      = 20;  // 显示伤害数字
    /**
     * A normal action passes DISPATCH, ACTION, HIT, DAMAGE_SHOW, APPLY_HP and NEXT_ACTION, then
     * returns to START_ROUND for the next record in actionQueue.
     */
    private static final int STATE_ACTION           = 21;  // 执行行动
    private static final int STATE_HIT              = 22;  // 播放受击动画
    private static final int STATE_START_ROUND      = 23;  // 判定胜负并推进行动队列
    private static final int STATE_APPLY_HP         = 24;  // 结算伤害

    // ========== 事件标志（位掩码） ==========
    private static final int EVT_COMMAND_INPUT      = 0x00000001; // 等待指令输入
    /**
     * Each EVT_* value is a separate bit, so several can be set in eventFlags at once. Code tests
     * one with & and clears it with &= ~bit without touching the others.
     */
    private static final int EVT_TARGET_SELECT      = 0x00000002; // 选择目标
    private static final int EVT_DRAW_SELECTOR      = 0x00000004; // 绘制当前成员选择框
    private static final int EVT_ACTING             = 0x00000008; // 行动进行中
    private static final int EVT_HIT_ANIM           = 0x00000010; // 受击动画播放中
    private static final int EVT_DAMAGE_FLOAT       = 0x00000080; // 伤害数字上浮
    private static final int EVT_SKILL_EFFECT       = 0x00000200; // 技能特效移动中
    private static final int EVT_ATTACK_ANIM        = 0x00000400; // 施法动画播放中
    private static final int EVT_ESCAPING           = 0x00000800; // 正在逃跑
    private static final int EVT_SWAPPING           = 0x00001000; // 正在换兵
    private static final int EVT_SHOW_SKILL_NAME    = 0x00002000; // 显示技能名动画

    // ========== 精灵动画命令 ==========
    private static final int CMD_PREPARE            = 0; // 待机（循环）
    /**
     * ATTACK and CAST play once without looping, while PREPARE loops, which is why PREPARE is used
     * as the idle pose.
     */
    private static final int CMD_ATTACK             = 1; // 攻击
    private static final int CMD_CAST               = 2; // 施放技能
    /**
     * HIDE only makes the sprite invisible; it does not change which sequence is playing.
     */
    private static final int CMD_HIDE               = 8; // 隐藏

    // ========== 战斗状态 ==========
    /** 临时状态标志位按位存储（使用 setFlag/getFlag 读写） */
    public static byte statusFlags;
    /** 战斗结果：1 胜利，2 失败，3 逃跑 */
    public static int battleResult;
    /** 战斗场景是否激活 */
    public static boolean active = false;
    /** 当前战斗状态（使用上面的 STATE_* 常量） */
    private static int state;
    /** 已进行的回合数 */
    public static int roundCount;
    /** 当前事件触发的标志位（使用上面的 EVT_* 常量） */
    private static int eventFlags;
    /** 计时器（每帧加一） */
    private static int tick;
    /** 技能名显示计时 */
    private static int animTicks;

    // ========== 图片资源 ==========
    private static Image aniImage;
    private static Image bgImage;
    private static Image bmImage;
    /** 精灵表切片（绘制角色精灵用） */
    private static TileSheet unitSheet;

    // ========== 图层 ==========
    private static SceneNode backSprites;
    /**
     * Children are added in unitStats order and only for records with a positive animation id;
     * getEnemySprite and currentSprite look them up by unitStats index.
     */
    private static SceneNode enemySprites;
    private static SceneNode playerSprites;
    /**
     * Child 0 is the effect that flies toward the enemy side and child 1 the one that flies toward
     * the party; launchEffect and isMoveFinished both pick by that rule.
     */
    private static SceneNode effectSprites;
    /**
     * leftSprite is painted on party extra slots 3-5 and rightSprite on enemy extra slots 9-11,
     * whenever that slot's value is not -1.
     */
    private static AnimationPlayer leftSprite;
    private static AnimationPlayer rightSprite;

    // ========== 战斗队列 ==========
    /** 行动队列：每 6 个元素一条记录 {单位索引, 是否己方, 行动类型, 技能编号, 目标, 目标是否己方} */
    private static int[] actionQueue;
    /** 当前行动队列读取指针 */
    private static int queueIndex;
    /** 当前行动的目标记录：每 5 个元素一条 {目标, 目标是否己方, 标记, 数值, 附加效果} */
    private static int[] pendingActions;
    /** 战后奖励列表：每 2 个元素一条 {类型, 值} */
    private static int[] actionList;

    // ========== 单位管理 ==========
    /** 敌方队伍原始单位ID列表 */
    private static byte[] teamIds;
    /**
     * Only its length, 3, is read: selectNextMember uses it as the number of party slots to step
     * through.
     */
    private static byte[] slotFlags;
    /** 敌方单位数据数组：每 17 个 short 一个单位 */
    public static short[] unitStats;
    /** 长度 12：0-2 己方槽位及 3-5 其附加值，6-8 敌方槽位及 9-11 其附加值 */
    private static int[] slots;
    /** 当前输入指令的己方槽位（换兵时暂存上场成员索引） */
    private static int selectedSlot = -1;
    /** 目标光标所指的敌方单位 */
    private static int cursorUnit = -1;
    /** 换兵时下场的成员索引 */
    private static int assignedRows;
    /** 按键输入 */
    private static int inputKey;
    /** 指令菜单光标索引（0-3） */
    private static int menuIndex;
    /** 特效/换兵的参考 X 坐标 */
    private static int rowOffset;
    /** 特效的参考 Y 坐标，兼作伤害数字的上浮偏移 */
    private static int motionId;

    /**
     * 角色精灵帧几何表，每行为一个动画的各序列帧数
     */
    private static final int[][] CHAR_FRAME_TABLE = {
        {1,1,1},{1,1,1},{1,1,1},{1,1,1},{1,1},
        {1,1,1},{1,1,1},{1,1,1},{1,1},{1,1},
        {1,1,1},{2},{2},{2},{2},{1},{1}
    };

    /**
     * 技能特效偏移表，每行为一组 {dx, dy} 偏移点
     */
    private static final int[][] SKILL_OFFSET_TABLE = {
        {0,0,-10,0,-20,0,-30,0,-40,0,-50,0,-60,0,-70,0,-80,0,-75,10,-75,-10,-100,0},
        {0,0,-10,10,-20,0,-30,-10,-40,0,-50,10,-60,0,-70,-10,-80,0,-90,10,-100,0},
        {0,0,-20,5,-20,-5,-30,5,-30,-5,-40,5,-40,-5,-50,5,-50,-5,-60,5,-60,-5,-70,5,-70,-5,-80,5,-80,-5,-90,0,-100,0,-25,20,-25,-20},
        {0,0,0,-40,-10,-40,-5,-30,-15,-30,0,-20,-10,-20,-5,-10,-15,-10,-10,0,-5,10,-15,10,0,20,-10,20,-5,30,-15,30,0,40,-10,40},
        {0,0,0,40,0,-40,-40,40,-40,-40,-80,40,-80,-40,-80,0,-30,0,-40,0,-50,0,-30,10,-40,10,-50,10,-30,-10,-40,-10,-50,-10},
        {0,0,-10,0,-20,0,-30,0,-40,0,-50,0,-60,0,-30,20,-30,30,-30,40,-30,-20,-30,-30,-30,-40,-10,-20,-10,20,-50,-20,-50,20}
    };

    // ===================================================================
    //                          资源加载
    // ===================================================================

    public static void loadImages(){
        // Must run before initBattle, because unitSheet is cut from aniImage and every sprite
        // draws from unitSheet.
        aniImage = GameData.loadImage("ani.png");
        bgImage = GameData.loadImage("bbg.png");
        bmImage = GameData.loadImage("bm.png");
    }

    // ===================================================================
    //                          行动判定
    // ===================================================================

    /**
     * 当前行动者是否处于可行动状态
     */
    private static boolean canAct() {
        // Only a status of exactly 0 may act. applyActions sets 10 when a unit falls, and values
        // 1-9 are temporary statuses that decayStatus counts down once per round.
        int recIdx = actionQueue[queueIndex*6+0];
        // Party actors (side 1) read their status from the shared party table, field 18; enemies
        // read field 16 of the local unitStats copy.
        if (1 == actionQueue[queueIndex*6+1]) {
            return GameData.getField(recIdx, 18)!=10
                    && GameData.getField(recIdx, 18)==0;
        }
        return unitStats[recIdx*17 + 16]!=10
                && unitStats[recIdx*17 + 16]==0;
    }

    /**
     * 判断当前行动是否为己方
     */
    private static final boolean isPlayerTurn(){
        return actionQueue[queueIndex*6+1] == 1;
    }

    /**
     * 执行精灵动画命令
     */
    private static void applySpriteCommand(AnimationPlayer spr, int cmd){
        // Any command other than the four named ones is ignored.
        switch(cmd){
            case CMD_PREPARE:
                spr.play(cmd, true);
                break;
            case CMD_ATTACK:
            case CMD_CAST:
                spr.play(cmd, false);
                break;
            case CMD_HIDE:
                spr.setVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * 切换战斗状态
     */
    private static void setState(boolean enter, int newState) {
        // Entering COMMAND starts a round: resetQueue sizes actionQueue for the members and
        // enemies present now, and both cursors are set to -1 so the pre-increments in
        // selectNextMember land on record 0 and slot 0. reserveCursor starts at the current
        // reserve index so swap choices made during input can be counted ahead.
        if (newState == STATE_COMMAND) {
            resetQueue();
            roundCount++;
            queueIndex = -1;
            selectedSlot = -1;
            GameController.reserveCursor = GameUi.selected;
            selectNextMember();
            state = STATE_COMMAND;
            eventFlags |= EVT_COMMAND_INPUT;
            eventFlags |= EVT_DRAW_SELECTOR;
        } else if (newState == STATE_START_ROUND) {
            state = STATE_START_ROUND;
        } else if (newState == STATE_DISPATCH) {
            // Units that cannot act are passed over at once without changing state to DISPATCH.
            if (!canAct()) {
                setState(true, STATE_NEXT_ACTION);
            } else {
                prepareAction();
                // For a skill, the cast animation plays first, and EVT_ATTACK_ANIM keeps
                // updateState from moving to ACTION until handleEvent clears it.
                if (actionQueue[queueIndex*6+2] == 1) {
                    applySpriteCommand(currentSprite(), CMD_CAST);
                    eventFlags |= EVT_ATTACK_ANIM;
                }
                state = STATE_DISPATCH;
            }
        } else if (newState == STATE_ACTION) {
            // Action type 1 is a skill, 3 escape, 2 swap and anything else a plain attack. The
            // skill id comes from field 17 for a party actor or field 13 for an enemy.
            if (actionQueue[queueIndex*6+2] == 1) {
                int skillId;
                if (isPlayerTurn()) {
                    skillId = GameData.getField(actionQueue[queueIndex*6+0], 17);
                } else {
                    cursorUnit = actionQueue[queueIndex*6+0];
                    skillId = unitStats[cursorUnit*17 + 13];
                }
                // launchEffect returns false for ranges 2 and 3 after writing the values straight
                // into the slot extras, so no animation, hit or damage step follows.
                if (!launchEffect(skillId, pendingActions[0], actionQueue[queueIndex*6+5] == 1)) {
                    setState(true, STATE_NEXT_ACTION);
                    return;
                }
                eventFlags |= EVT_SHOW_SKILL_NAME;
                animTicks = 0;
            } else if (3 == actionQueue[queueIndex*6+2]) {
                // updateAction waits for this sprite's x to pass 176, which depends on this
                // positive frameWidth.
                currentSprite().frameWidth = 4;
                eventFlags |= EVT_ESCAPING;
            } else if (2 == actionQueue[queueIndex*6+2]) {
                // A swap is dropped when findNextFree reports no free reserve from GameUi.selected
                // onward.
                if (GameData.findNextFree(GameUi.selected) == -1) {
                    setState(true, STATE_NEXT_ACTION);
                    return;
                }
                startSwap(actionQueue[queueIndex*6+0]);
            } else {
                applySpriteCommand(currentSprite(), CMD_ATTACK);
            }
            // Every branch that reaches here sets EVT_ACTING. handleEvent clears it for attacks
            // and escapes, updateAction clears it when a skill effect leaves the screen, and
            // during a swap it stays set until finishSwap moves on.
            eventFlags |= EVT_ACTING;
            state = STATE_ACTION;
        } else if (newState == STATE_HIT) {
            // The actor returns to the looping idle pose and the hit sprite (backSprites child 0)
            // restarts. EVT_HIT_ANIM is then cleared by handleEvent.
            applySpriteCommand(currentSprite(), CMD_PREPARE);
            resetSprite(11);
            eventFlags |= EVT_HIT_ANIM;
            state = STATE_HIT;
        } else if (newState == STATE_DAMAGE_SHOW) {
            // motionId serves here as the vertical offset of the damage numbers; updateDamageFloat
            // lowers it from 0 to -8.
            motionId = 0;
            eventFlags |= EVT_DAMAGE_FLOAT;
            state = STATE_DAMAGE_SHOW;
        } else if (newState == STATE_APPLY_HP) {
            // Values are applied on entry, before the first frame of APPLY_HP, so that state only
            // has to wait for a swap that applyActions may have started.
            applyActions();
            state = STATE_APPLY_HP;
        } else if (newState == STATE_NEXT_ACTION) {
            state = STATE_NEXT_ACTION;
        } else if (newState == STATE_REWARD) {
            // tick starts at 1 and updateState increments it before testing, so the first reward
            // scroll check fires at tick 9, eight frames later.
            eventFlags = 0;
            buildActions();
            StageScene.scrollOffset = 0;
            tick = 1;
            state = STATE_REWARD;
        } else if (newState == STATE_DEFEAT) {
            // DEFEAT and ESCAPE leave state unchanged; the outcome is recorded only in the public
            // battleResult.
            eventFlags = 0;
            battleResult = 2;
        } else if (newState == STATE_ESCAPE) {
            eventFlags = 0;
            battleResult = 3;
        }
    }

    /**
     * 经验足够时提升成员等级并重算属性
     */
    private static boolean tryLevelUp(int member) {
        // Party fields used: 6 is the growth key, 20 experience, 4 the level cap, 3 the current
        // level.
        int growth = GameData.getField(member, 6);
        int exp = GameData.getField(member, 20);
        int maxLevel = GameData.getField(member, 4);
        int oldLevel = GameData.getField(member, 3);
        int level = oldLevel;
        int needed = GameData.levelValue(growth, oldLevel);
        // Level climbs while each threshold is met and the cap is not passed, ending one above the
        // last level reached. If levelValue gave 100, 200 and 400 for levels 3, 4 and 5 and exp
        // were 250, level stops at 5 and the member becomes level 4.
        for (; needed <= exp && level <= maxLevel; level++, needed = GameData.levelValue(growth, level)) {}
        if (level - 1 > oldLevel) {
            int newLevel = level - 1;
            GameData.setField(member, 3, newLevel);
            // Fields 7-10 are the keys that levelValue turns into fields 21-24 at the new level.
            // This overwrites field 21, the value that applyActions lowers as HP.
            for (int i = 0; i < 4; i++) {
                GameData.setField(member, i + 21, GameData.levelValue(GameData.getField(member, i + 7), newLevel));
            }
            return true;
        }
        return false;
    }

    /**
     * Always removes index 0, since each removal lowers getChildCount and shifts the rest down.
     */
    private static void removeAll(SceneNode node) {
        while (node.getChildCount() > 0) {
            node.removeChildAt(0);
        }
    }

    // ===================================================================
    //                          移动和动画
    // ===================================================================

    /**
     * 打乱行动队列顺序
     */
    private static final void shuffleQueue() {
        // Swaps whole 6-int records with a randomly chosen one, so each record stays intact while
        // party and enemy actions are interleaved into a random turn order. An empty queue leaves
        // the loop unrun.
        int[] tmp = new int[6];
        for(int i=0;i<actionQueue.length/6;i++) {
            int j = GameCanvas.randomRange(0, actionQueue.length/6-1);
            System.arraycopy(actionQueue, j*6, tmp, 0, 6);
            System.arraycopy(actionQueue, i*6, actionQueue, j*6, 6);
            System.arraycopy(tmp, 0, actionQueue, i*6, 6);
        }
    }

    /**
     * 结算战后奖励（金钱、掉落、经验与升级）并生成奖励列表
     */
    private static void buildActions() {
        // Room for one money entry, up to three weapon drops, up to three item drops and one
        // level-up entry per party member, at two ints each.
        int[] damagePacket = new int[(7 + GameData.partySize) * 2];

        int defPacket = 0;
        int totalDefIncrease = 0;
        int totalOffIncrease = 0;
        int[] dropWeapon = new int[3];
        int[] dropItem = new int[3];

        // Every loaded enemy adds field 8 to the money total and field 1 to the experience pool.
        // Field 11 is its drop chance in percent, field 10 the drop id and field 9 the drop type:
        // 1 goes to the inventory list, 2 to the books list.
        for(int i=0;i<unitStats.length/17;i++) {
            totalDefIncrease += unitStats[i*17 + 8];
            totalOffIncrease += unitStats[i*17 + 1];
            if(GameCanvas.randomRange(0, 100)<unitStats[i * 17 + 11]){
                short id = unitStats[i * 17 + 10];
                short type = unitStats[i * 17 + 9];
                if(type==1)
                    dropWeapon[i] = id;
                else if(type==2)
                    dropItem[i] = id;
            }
        }

        // Experience is the pool divided by twice the party size; a pool of 120 with three members
        // gives 20 each.
        int expGained = totalOffIncrease/(2*GameData.partySize);
        GameData.money += totalDefIncrease;
        // The money entry is always the first in the list, even when the total is 0.
        damagePacket[defPacket] = 0;
        damagePacket[defPacket + 1] = totalDefIncrease;
        defPacket += 2;

        for(int i=0;i<dropWeapon.length;i++) {
            if(dropWeapon[i] > 0){
                damagePacket[defPacket] = 1;
                damagePacket[defPacket + 1] = dropWeapon[i];
                StageScene.adjustInventory((byte)0, (short)dropWeapon[i], 1, GameData.inventory);
                defPacket += 2;
            }
        }

        for(int i=0;i<dropItem.length;i++) {
            if(dropItem[i] > 0){
                damagePacket[defPacket] = 2;
                damagePacket[defPacket + 1] = dropItem[i];
                StageScene.adjustInventory((byte)0, (short)dropItem[i], 1, GameData.books);
                defPacket += 2;
            }
        }

        // Members before GameUi.selected earn double experience only if their status is 0 and
        // field 21 is above 1; later members earn single experience if their status is 0. With 20
        // gained, a qualifying front member gets 40.
        for(int i=0;i<GameData.partySize;i++) {
            int recIdx = i;
            int valueRec = 0;
            int runValue = GameData.getField(recIdx, 18);
            if(i<GameUi.selected && runValue == 0 && GameData.getField(recIdx, 21) > 1){
                valueRec = 2*expGained;
            } else if(i>=GameUi.selected && runValue == 0){
                valueRec = expGained;
            }

            GameData.setField(recIdx, 20, valueRec+GameData.getField(recIdx, 20));

            // runValue is read before these writes, so a fallen member (status 10) earns nothing
            // this battle but comes back with field 21 at 1 and status 0. Statuses 1-9 are simply
            // cleared.
            if(runValue == 10){
                GameData.setField(recIdx, 21, 1);
                GameData.setField(recIdx, 18, 0);
            }
            if(runValue >= 1 && runValue < 10)
                GameData.setField(recIdx, 18, 0);
            if(tryLevelUp(recIdx)){
                damagePacket[defPacket] = 3;
                damagePacket[defPacket + 1] = recIdx;
                defPacket += 2;
            }
        }

        // Trims the list to the entries actually written, so drawActionList and the reward scroll
        // can rely on its length.
        actionList = new int[defPacket];
        System.arraycopy(damagePacket, 0, actionList, 0, defPacket);
    }

    /**
     * 敌方单位是否存在且存活
     */
    private static boolean isValidUnit(int index) {
        // A unit is a valid target only if its index is in range, field 2 (HP) is not 0 and its
        // status is below 10.
        return index>=0 && index<unitStats.length/17
            && unitStats[index*17 + 2]!=0
            && unitStats[index*17 + 16]<10;
    }

    /**
     * 获取当前行动方的精灵
     */
    private static final AnimationPlayer currentSprite(){
        // A party actor's sprite is the playerSprites child at its party index, since
        // initPlayerSprites adds one sprite per member in party order.
        int recIdx = actionQueue[queueIndex*6+0];
        if(actionQueue[queueIndex*6+1] == 1){
            return (AnimationPlayer)playerSprites.getChild(recIdx);
        }
        return (AnimationPlayer)enemySprites.getChild(recIdx);
    }

    /**
     * 获取一方占用槽位中的单位索引列表
     *
     * @param player 是否己方
     * @return 单位索引列表（无单位时返回 0 长度数组）
     */
    private static int[] getSlotIndices(boolean player){
        // Scans slots 0-2 for the party or 6-8 for enemies and packs the occupied ones in slot
        // order; enemy slots {0, -1, 1} give {0, 1}.
        int[] indices = new int[3];
        int count = 0;
        for(int i=player?0:6;i<=(player?2:8);i++){
            if(slots[i] != -1) {
                indices[count] = slots[i];
                count++;
            }
        }
        int[] actual;
        if(count>0) {
            actual = new int[count];
            System.arraycopy(indices, 0, actual, 0, count);
        } else {
            actual = new int[0];
        }
        return actual;
    }

    /**
     * Defense is field 24 plus findLinkedValue(...,4) for a party target (type 1), field 5 for an
     * enemy (type 0), and 0 for any other type. Strength 100 against defense 50 gives (100-10)/5 =
     * 18; any result below 2 becomes 1.
     */
    private static int computeDamage(int str, int unitId, int unitType){
        int defense = 0;
        if(unitType == 1){
            defense = GameData.getField(unitId, 24)+GameData.findLinkedValue(unitId, 4);
        }
        else if(unitType == 0){
            defense = unitStats[unitId*17+5];
        }
        int damage = (str - defense/5)/5;
        return damage > 1 ? damage : 1;
    }

    /**
     * Returns 0 or 1. Bits 0-3 dim the four menu entries in drawMenuBar and block them in
     * handleMenuInput.
     */
    public static int getFlag(int bit) {
        return statusFlags >> bit & 1;
    }

    /**
     * 查找单位所在的槽位
     *
     * @return 槽位索引，找不到返回 -1
     */
    private static int findSlot(int unitId, boolean player){
        // Only the three slots of the given side are searched. An id of -1 matches the first empty
        // slot, since -1 also marks empty.
        int start = player ? 0 : 6;
        int end = player ? 2 : 8;
        for(int i=start;i<=end;i++){
            if(unitId==slots[i]){
                return i;
            }
        }
        return -1;
    }

    /**
     * Used when the target's slot holds an extra value: that value times teamData[2] takes the
     * place of defense in the same formula. An extra of 30 with teamData[2] of 2 gives (str -
     * 12)/5, at least 1.
     */
    private static int computeHitDamage(int str, int unitId, int unitType){
        int damage = (str - slots[findSlot(unitId, unitType==1)+3]*GameData.teamData[2]/5)/5;
        return damage > 1 ? damage : 1;
    }

    /** 随机选择一个己方已占用槽位中的单位 */
    private static int pickRandomSlot(){
        // Redraws until it hits an occupied party slot, so at least one of slots 0-2 must be
        // filled or the loop never ends.
        int slotIdx;
        for (slotIdx = GameCanvas.randomRange(0, 2); slots[slotIdx] == -1; slotIdx = GameCanvas.randomRange(0, 2)) {
        }
        return slots[slotIdx];
    }

    /**
     * Code 9 clears the wait flag of the current state. During a swap EVT_ACTING stays set,
     * because finishSwap ends the action once the incoming sprite is in place. Every other code is
     * ignored, and the return value is always 1.
     */
    public int handleEvent(int code, int param1, int param2, Object data) {
        if (code == 9) {
            switch (state) {
                case STATE_DISPATCH:
                    eventFlags &= ~EVT_ATTACK_ANIM;
                    break;
                case STATE_ACTION:
                    if((eventFlags & EVT_SWAPPING) == 0) {
                        eventFlags &= ~EVT_ACTING;
                    }
                    break;
                case STATE_HIT:
                    eventFlags &= ~EVT_HIT_ANIM;
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * 单位所在槽位是否带有附加值
     */
    private static boolean hasSlotEntry(int id, boolean player){
        // An extra value of -1 means none; a unit in no slot of that side also counts as having
        // none.
        int index = findSlot(id, player);
        if(index == -1)
            return false;
        return slots[index+3] != -1;
    }

    /**
     * 己方成员是否存在且状态正常
     */
    private static boolean isValidCharacter(int id){
        // The party table holds 27 fields per member. An empty slot passes -1 and fails the first
        // check.
        return id>=0 && id<GameData.table.length/27
            && GameData.getField(id, 18)==0;
    }

    private static AnimationPlayer getEnemySprite(int row){
        return (AnimationPlayer)enemySprites.getChild(row);
    }

    private static AnimationPlayer getPlayerSprite(int col){
        return (AnimationPlayer)playerSprites.getChild(col);
    }

    /**
     * backSprites child 0 is the hit effect drawn by drawMoveTargets and child 1 the status marker
     * drawn by drawUnits. resetSprite(12) starts that marker looping at once.
     */
    private void initSprites() {
        backSprites = new SceneNode();
        effectSprites = new SceneNode();
        backSprites.addChild(createSprite(11));
        backSprites.addChild(createSprite(12));
        effectSprites.addChild(createSprite(13));
        effectSprites.addChild(createSprite(14));
        leftSprite = createSprite(15);
        leftSprite.setVisible(true);
        rightSprite = createSprite(16);
        rightSprite.setVisible(true);
        resetSprite(12);
    }

    /**
     * 初始化一场战斗
     */
    public void initBattle(int id){
        // The order matters: createSprite binds each sprite to unitSheet, so the 20x20 sheet must
        // exist before any sprite is made.
        unitSheet = new TileSheet(aniImage, 20, 20);
        initPlayerSprites();
        loadTeam(id);
        initSprites();
    }

    /**
     * 加载指定编号的敌方队伍
     */
    private final void loadTeam(int screenId){
        // teamData holds three enemy ids per team, with 0 for an empty place. Records are copied
        // out of enemyTable so battle damage changes only unitStats. Team {4, 0, 7} leaves records
        // for ids 4 and 7 at indices 0 and 1.
        teamIds = new byte[3];
        short[] temp = new short[51];
        int count = 0;
        for(int i=0; i<3; i++){
            teamIds[i] = GameData.teamData[screenId*3+i];
            byte unitId = teamIds[i];
            if(unitId > 0){
                System.arraycopy(GameData.enemyTable, unitId*17, temp, count*17, 17);
                count++;
            }
        }
        unitStats = null;
        unitStats = new short[count * 17];
        System.arraycopy(temp, 0, unitStats, 0, count*17);

        int curRows = unitStats.length / 17;
        enemySprites = new SceneNode();
        for (int i = 0; i < curRows; i++) {
            short animId = unitStats[i*17+12];
            // Records with an animation id of 0 or less get no sprite.
            if(animId > 0)
                enemySprites.addChild(createSprite(animId));
        }
    }

    /**
     * Child i of playerSprites is party member i, with the animation id taken from field 19.
     */
    private final void initPlayerSprites(){
        slotFlags = new byte[3];
        playerSprites = new SceneNode();
        for(int i=0;i<GameData.partySize;i++) {
            int animId = GameData.getField(i, 19);
            playerSprites.addChild(createSprite(animId));
        }
    }

    /**
     * 全部己方槽位是否为空
     */
    private static boolean slotsEmpty(){
        // Any occupied party slot means the battle is not lost.
        for(int i=0;i<=2;i++) {
            if(slots[i] != -1)
                return false;
        }
        return true;
    }

    /**
     * 敌方是否全灭
     */
    private static boolean allDead() {
        // Victory requires status 10 on every loaded record; an empty unitStats counts as all
        // dead.
        for(int i=0;i<unitStats.length/17;i++) {
            if(unitStats[i*17+16] != 10)
                return false;
        }
        return true;
    }

    /**
     * Keys are kept only during command input, and updateState resets inputKey to 0 every frame,
     * so each press acts once.
     */
    public static void onKey(int index) {
        switch(state){
            case STATE_COMMAND:
                inputKey = index;
                break;
            default:
                break;
        }
    }

    /**
     * 槽位的屏幕坐标
     */
    private static int[] slotPosition(int slotIndex){
        // Party slots 0-2 sit at x 136 with their extras 3-5 at x 116; enemy slots 6-8 at x 20
        // with extras 9-11 at x 40. Since slot%3*80/3 evaluates left to right, rows fall at y 120,
        // 146 and 173.
        int[] pos = new int[2];
        if(slotIndex >= 0 && slotIndex <= 5)
            pos[0] = 156 - slotIndex/3 * 20 - 20;
        else
            pos[0] = 20 + (slotIndex-6)/3 * 20;
        pos[1] = 120 + slotIndex%3 * 80/3;
        return pos;
    }

    /**
     * 根据行动类型计算目标与数值
     */
    private static void prepareAction() {
        // Fills pendingActions with one 5-int entry per target before the action's animation
        // starts, so the hit, damage and apply steps all read the same numbers.
        switch (actionQueue[queueIndex * 6 + 2]) {
            case 0: {
                int attacker = actionQueue[queueIndex*6+0];
                int targetSide = actionQueue[queueIndex * 6 + 5];
                pendingActions = new int[5];
                // Side 1 means the target is the party, so an enemy attacker hits a random
                // occupied party slot. A party attacker keeps its chosen enemy unless that enemy
                // has fallen, in which case moveCursor from -1 picks the first valid one.
                if(targetSide == 1){
                    pendingActions[0] = pickRandomSlot();
                } else {
                    pendingActions[0] = actionQueue[queueIndex*6 + 4];
                    if(unitStats[pendingActions[0] * 17 + 16] == 10){
                        cursorUnit = -1;
                        pendingActions[0] = moveCursor(6);
                    }
                }
                pendingActions[2] = 11;
                pendingActions[1] = targetSide;
                // 5% 概率未命中
                if(GameCanvas.randomRange(0, 100)<5){
                    pendingActions[4] = 1;
                    pendingActions[3] = 0;
                    break;
                }
                int baseAttack;
                // An enemy attacker uses field 4; a party attacker uses field 23 plus
                // findLinkedValue(...,3). The value is stored negated so applyActions can simply
                // add it.
                if(targetSide == 1){
                    baseAttack = unitStats[attacker*17 + 4];
                } else {
                    baseAttack = GameData.getField(attacker, 23) + GameData.findLinkedValue(attacker, 3);
                }
                if(hasSlotEntry(pendingActions[0], pendingActions[1]==1)){
                    pendingActions[3] = -computeHitDamage(baseAttack,pendingActions[0],pendingActions[1]);
                } else {
                    pendingActions[3] = -computeDamage(baseAttack,pendingActions[0],pendingActions[1]);
                }
                pendingActions[4] = 0;
                pendingActions[2] = 11;
                break;
            }
            // bookTable holds four bytes per skill: column 0 is the name index, 1 the range, 2 the
            // side effect and 3 the row of SKILL_OFFSET_TABLE. The side effect comes from the
            // caster's own skill record.
            case 1: {
                int unitIdx = actionQueue[queueIndex * 6 + 0];
                int casterTeam = actionQueue[queueIndex * 6 + 1];
                int skillRecIdx = actionQueue[queueIndex * 6 + 3];
                int baseLimit;
                byte skillEffectType;

                if(1 == casterTeam){
                    baseLimit = GameData.clampedValue(unitIdx)*GameData.teamData[1];
                    skillEffectType = GameData.bookTable[GameData.getField(unitIdx, 17)*4+2];
                } else {
                    baseLimit = unitStats[unitIdx*17 + 3];
                    skillEffectType = GameData.bookTable[unitStats[unitIdx*17 + 13]*4+2];
                }

                // Ranges 2 and 3 work on the caster's own side and yield positive values that
                // launchEffect stores as slot extras; range 3 covers every occupied slot, range 2
                // one.
                if(1 != GameData.bookTable[skillRecIdx*4+1] && 0 != GameData.bookTable[skillRecIdx*4+1]){
                    if(3 != GameData.bookTable[skillRecIdx*4+1] && 2 != GameData.bookTable[skillRecIdx*4+1]) {
                        break;
                    }
                    int count = 2 == GameData.bookTable[skillRecIdx*4+1] ? 1 : getSlotIndices(isPlayerTurn()).length;
                    pendingActions = new int[count*5];
                    int unitId = actionQueue[queueIndex*6+0];
                    for(int i=0;i<count;i++) {
                        if(2 == GameData.bookTable[skillRecIdx*4+1]){
                            // For range 2, up to three random picks are made, stopping early at a
                            // member without an extra. i is then set back to 0 so the single entry
                            // is filled at offset 0 and the outer loop ends.
                            do {
                                pendingActions[0] = pickRandomSlot();
                            } while (++i < 3 && hasSlotEntry(pendingActions[0], casterTeam == 1));
                            i = 0;
                        } else {
                            pendingActions[i*5+0] = getSlotIndices(isPlayerTurn())[i];
                        }
                        pendingActions[i*5+1] = casterTeam;
                        if(isPlayerTurn()) {
                            // The total is split evenly across the entries: teamData[0] times
                            // clampedValue for a party caster, enemy field 3 for an enemy caster.
                            pendingActions[i*5+3] = GameData.teamData[0]*GameData.clampedValue(unitId)/count;
                        }
                        else {
                            pendingActions[i*5+3] = unitStats[unitId*17 + 3]/count;
                        }
                    }
                    break;
                }

                // Offensive skills always target the other side, and this is written back into the
                // record so launchEffect in STATE_ACTION flies toward it.
                actionQueue[queueIndex*6+5] = casterTeam == 1 ? 0 : 1;
                int count;
                // Range 1 hits every occupied opposing slot and shares the power; 90 over three
                // targets is 30 each before defense.
                if(1 == GameData.bookTable[skillRecIdx*4+1]) {
                    count = getSlotIndices(casterTeam == 0).length;
                } else {
                    count = 1;
                }
                pendingActions = new int[count*5];
                int power = baseLimit/count;

                for(int i=0;i<count;i++) {
                    if(1 == GameData.bookTable[skillRecIdx*4+1]){
                        pendingActions[i*5+0] = getSlotIndices(0 == casterTeam)[i];
                    } else if(casterTeam == 0){
                        pendingActions[0] = pickRandomSlot();
                    } else {
                        pendingActions[0] = actionQueue[queueIndex*6 + 4];
                        if(unitStats[pendingActions[0] * 17 + 16] == 10){
                            cursorUnit = -1;
                            pendingActions[0] = moveCursor(6);
                        }
                    }
                    pendingActions[i*5+1] = casterTeam == 1 ? 0 : 1;
                    pendingActions[i*5+2] = 11;
                    if(hasSlotEntry(pendingActions[i*5+0],pendingActions[i*5+1]==1)) {
                        pendingActions[i*5+3] = -computeHitDamage(power,pendingActions[i*5+0],pendingActions[i*5+1]);
                    } else {
                        pendingActions[i*5+3] = -computeDamage(power,pendingActions[i*5+0],pendingActions[i*5+1]);
                    }
                    // A non-zero side effect lands with a 30% chance for type 1 and 20% for other
                    // types. applyActions turns 1 into a status of 1-4 turns and 2 into HP -1
                    // before damage.
                    if(skillEffectType != 0 && GameCanvas.randomRange(0, 100)<(skillEffectType==1 ? 30 : 20)){
                        pendingActions[i*5+4] = skillEffectType;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按动画表生成精灵
     */
    public AnimationPlayer createSprite(int animId){
        int frameBase = 0;
        int sequenceCount = 0;

        // Ids of 17 or more are beyond the table and return null.
        if(animId >= CHAR_FRAME_TABLE.length)
            return null;

        // Frames of all animations lie one after another on the sheet, so the start frame is the
        // total frame count of the rows before. For id 11 that is 30.
        for(int i=0; i<animId; i++){
            for(int j=0; j<CHAR_FRAME_TABLE[i].length; j++){
                frameBase += CHAR_FRAME_TABLE[i][j];
            }
        }

        sequenceCount = CHAR_FRAME_TABLE[animId].length;
        int[][] seqData = new int[sequenceCount][];
        for (int seq = 0; seq < sequenceCount; seq++) {
            int frameCount = CHAR_FRAME_TABLE[animId][seq];
            seqData[seq] = new int[1 + frameCount*2];
            seqData[seq][0] = 0;
            // After one leading 0, each frame takes two ints: the tile index shifted left 20 bits
            // and ORed with 2, then 0.
            for(int f=0;f<frameCount*2;f+=2){
                seqData[seq][f+1] = 2 | frameBase<<20;
                seqData[seq][f+2] = 0;
                frameBase++;
            }
        }
        AnimationPlayer sprite = new AnimationPlayer();
        sprite.setContent(unitSheet);
        sprite.setSequences(seqData);
        // The sprite starts paused and hidden; placeSprite, resetSprite, startSwap or launchEffect
        // make it visible and resume it.
        sprite.play(0, false);
        sprite.pause();
        sprite.setVisible(false);
        sprite.setListener(this);
        return sprite;
    }

    /**
     * 在敌方单位间移动目标光标（1 向前，6 向后）
     */
    private static int moveCursor(int key) {
        // Key 1 steps to lower indices and key 6 to higher ones, skipping invalid units. If none
        // is found, the cursor returns to where it was, so from -1 with no living enemy it stays
        // -1.
        int previous = cursorUnit;
        if (key == 1) {
            do {
                if (isValidUnit(--cursorUnit)) {
                    return cursorUnit;
                }
            } while (cursorUnit >= 0);
            cursorUnit = previous;
        } else if (key == 6) {
            do {
                if (isValidUnit(++cursorUnit)) {
                    return cursorUnit;
                }
            } while (cursorUnit < unitStats.length / 17);
            cursorUnit = previous;
        }
        return cursorUnit;
    }

    /**
     * 选择下一个需要输入指令的己方成员，全部输入完后开始执行
     */
    private static void selectNextMember() {
        // Once the last party slot has had its turn, command input ends and the round runs.
        if (selectedSlot == slotFlags.length - 1) {
            queueIndex++;
            eventFlags &= ~EVT_COMMAND_INPUT;
            startExecution();
            return;
        }
        do {
            // Each slot with a valid member gets the next queue record. Menu bit 2 (swap) is set
            // when no reserve is free past reserveCursor. Bit 1 (skill) is cleared only when field
            // 22 is positive, field 17 holds a skill and troops remain.
            if (++selectedSlot < slotFlags.length && isValidCharacter(slots[selectedSlot])) {
                queueIndex++;
                menuIndex = 0;
                if (GameData.findNextFree(GameController.reserveCursor) == -1) {
                    setFlag(2, 1);
                } else {
                    setFlag(2, 0);
                }
                if (GameData.getField(slots[selectedSlot], 22) > 0 && GameData.getField(slots[selectedSlot], 17) != 0 && GameData.troops > 0) {
                    setFlag(1, 0);
                } else {
                    setFlag(1, 1);
                }
                return;
            }
        } while (selectedSlot < slotFlags.length);
        // The scan ran one past the last slot, so selectedSlot steps back to a drawable index.
        // queueIndex then equals the number of party records, which is where buildQueue appends.
        selectedSlot--;
        queueIndex++;
        eventFlags &= ~EVT_COMMAND_INPUT;
        startExecution();
    }

    // ==================== 绘制 ====================

    public static void paint(Graphics g) {
        if (!active)
            return;

        // Repainted in full each frame: background, party and enemy sprites, status markers, slot
        // extras, skill name, effects, menu bar, then the overlay for the current state.
        g.setClip(0, 0, 176, 208);
        g.setColor(0x0BAFDD);
        g.fillRect(0, 0, 176, 208);

        drawBackground(g);
        playerSprites.paint(g);
        enemySprites.paint(g);
        drawUnits(g);
        drawPanels(g);
        if ((eventFlags & EVT_SHOW_SKILL_NAME) != 0)
            drawStageName(g);

        if ((eventFlags & EVT_SKILL_EFFECT) != 0)
            drawSkillEffect(g);

        drawMenuBar(g);

        switch(state){
            case STATE_COMMAND:
                if((eventFlags & EVT_DRAW_SELECTOR) != 0)
                    drawSelector(g);
                if((eventFlags & EVT_TARGET_SELECT) != 0)
                    drawCursor(g);
                drawStatus(g);
                break;
            case STATE_REWARD:
                drawActionList(g);
                break;
            case STATE_DAMAGE_SHOW:
                drawDamageNumbers(g);
                break;
            case STATE_HIT:
                if((eventFlags & EVT_HIT_ANIM) != 0)
                    drawMoveTargets(g);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制指令菜单栏
     */
    private static void drawMenuBar(Graphics g){
        // Four 32-pixel cells start at x 24. A set flag bit draws that label in a different
        // colour, and the white frame marks menuIndex only during command input.
        g.setClip(0, 0, 176, 208);
        for(int i=0;i<4;i++){
            g.setColor(0x3E5B75);
            g.fillRect(24+i*32+1, 1, 31, 15);
            g.setColor(0xFFFFFF);
            if(getFlag(i)==1)
                g.setColor(78951604);
            g.drawString(GameData.statusTexts[6+i],24+i*32+4,2,Graphics.LEFT|Graphics.TOP);
        }
        if(state == STATE_COMMAND){
            g.setColor(0xFFFFFF);
            g.drawRect(24+menuIndex*32, 0, 32, 16);
        }
    }

    /**
     * 绘制目标光标与目标名称
     */
    private static final void drawCursor(Graphics g){
        // Boxes the enemy slot that holds cursorUnit and shows its name, looked up by field 0 of
        // its record.
        int[] pos = slotPosition(findSlot(cursorUnit,false));
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawRect(pos[0], pos[1], 20, 20);
        g.drawString(GameData.characterNames[unitStats[cursorUnit*17 + 0]], 24, 31, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * 绘制战斗背景
     */
    private static final void drawBackground(Graphics g){
        // Tiles bgImage every 16 pixels from y 70 down, then lays bmImage over the top edge of
        // that area.
        for(int i=70; i<208; i+=16){
            for(int j=0; j<176; j+=16){
                g.drawImage(bgImage, j, i, Graphics.LEFT|Graphics.TOP);
            }
        }
        g.drawImage(bmImage, 0, 70, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * 绘制当前成员选择框
     */
    private static final void drawSelector(Graphics g){
        int[] pos = slotPosition(selectedSlot);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawRect(pos[0], pos[1], 20, 20);
    }

    /**
     * 绘制伤害数字
     */
    private static void drawDamageNumbers(Graphics g){
        g.setClip(0, 0, 176, 208);
        // Entries with side effect 2 show no number. When the target's slot has an extra, the
        // number is drawn at the extra's position (slot + 3), since that is where applyActions
        // puts the value.
        for(int i=0;i<pendingActions.length/5;i++){
            if(pendingActions[i*5+4]==2)
                continue;
            int slotIdx = findSlot(pendingActions[i*5+0],pendingActions[i*5+1]==1);
            if(hasSlotEntry(pendingActions[i*5+0],pendingActions[i*5+1]==1))
                slotIdx += 3;
            int[] pos = slotPosition(slotIdx);
            g.setColor(0xFF0000);
            // motionId runs from 0 to -8 during DAMAGE_SHOW, so the number rises 8 pixels from 6
            // above the slot.
            g.drawString(""+pendingActions[i*5+3], pos[0],pos[1]+motionId-6, 0);
        }
    }

    /**
     * 在带附加值的槽位上绘制标记
     */
    private static void drawPanels(Graphics g) {
        // An extra value of -1 means empty; any other value, including 0, draws the marker.
        for(int i=3;i<=5;i++){
            if(slots[i]!=-1){
                int[] pos = slotPosition(i);
                leftSprite.setPosition(pos[0], pos[1]);
                leftSprite.paint(g);
            }
        }
        for(int i=9;i<=11;i++){
            if(slots[i]!=-1){
                int[] pos = slotPosition(i);
                rightSprite.setPosition(pos[0], pos[1]);
                rightSprite.paint(g);
            }
        }
    }

    /**
     * 绘制战后奖励列表
     */
    private static void drawActionList(Graphics g) {
        // Three 16-pixel rows are visible from y 100. Each scroll step moves the list half a row,
        // so scrollOffset 4 hides the first two rows.
        int textY = 16;
        GameUi.drawBorderedBox(g, 0xFFFFFF, 0, 58, 100, 60, textY*3);
        g.setClip(0, 100, 176, textY*3);
        g.setColor(0xFFFFFF);
        for(int i=0;i<actionList.length;i+=2){
            int ind1 = actionList[i];
            int ind2 = actionList[i+1];
            int y = 100+(i>>1)*textY - StageScene.scrollOffset*textY/2;
            if(ind1 == 0){
                if(y>=100 && y<100+textY*3){
                    // The clip is set again after each icon so the text that follows stays inside
                    // the three-row window.
                    GameUi.drawClippedImage(g, ResourceFiles.icons, 58, y, 0, 16);
                    g.setClip(0, 100, 176, textY*3);
                    g.drawString(" "+ind2, 58+textY, y, Graphics.LEFT|Graphics.TOP);
                }
            }
            else if(ind1 == 1){
                // itemTable holds 11 values per item, and column 0 is the index into itemTexts.
                int index = GameData.itemTable[ind2*11+0];
                g.drawString(" "+GameData.itemTexts[index], 58, y, Graphics.LEFT|Graphics.TOP);
            }
            else if(ind1 == 2){
                int index = GameData.bookTable[ind2*4+0];
                if(y>=100 && y<100+textY*3){
                    GameUi.drawClippedImage(g, ResourceFiles.icons, 58, y, 2, 16);
                    g.setClip(0, 100, 176, textY*3);
                }
                g.drawString(" "+GameData.skillTexts[index], 58+textY, y, Graphics.LEFT|Graphics.TOP);
            }
            else {
                int id = GameData.getField(ind2, 0);
                g.drawString(" "+GameData.characterNames[id]+" "+GameData.statusTexts[10], 58, y, Graphics.LEFT|Graphics.TOP);
            }
        }
    }

    /**
     * 绘制技能特效
     */
    private static void drawSkillEffect(Graphics g){
        // Reads the effect row from column 3 of the skill in the current record and draws the
        // sprite once at every offset point. x is mirrored when the effect flies toward the party.
        byte effType = GameData.bookTable[actionQueue[queueIndex*6+3]*4+3];
        AnimationPlayer sprite = (AnimationPlayer)effectSprites.getChild(pendingActions[1]==1?1:0);
        // rowOffset and motionId take the sprite's position again each frame, so offsets are
        // always added to the moving base, not to the last point drawn.
        rowOffset = sprite.getX();
        motionId = sprite.getY();

        int execType = SKILL_OFFSET_TABLE[effType].length/2;
        for(int i=execType-1;i>=0;i--){
            int x = SKILL_OFFSET_TABLE[effType][i*2];
            int y = SKILL_OFFSET_TABLE[effType][i*2+1];
            if(pendingActions[1]==1)
                x = -x;
            sprite.setPosition(rowOffset+x, motionId+y);
            sprite.paint(g);
        }
    }

    /**
     * 在异常状态的单位上绘制标记
     */
    private static void drawUnits(Graphics g){
        // The marker appears only on units with a status from 1 to 9; 0 is normal and 10 is
        // fallen.
        AnimationPlayer sprite = (AnimationPlayer)backSprites.getChild(1);
        for(int i=0;i<=2;i++){
            int unitIdx = slots[i];
            if(unitIdx == -1 || GameData.getField(unitIdx, 18)<1 || GameData.getField(unitIdx, 18)>=10)
                continue;
            int[] pos = slotPosition(i);
            sprite.setPosition(pos[0], pos[1]);
            sprite.paint(g);
        }
        for(int i=6;i<=8;i++){
            int unitIdx = slots[i];
            if(unitIdx == -1 || unitStats[unitIdx*17 + 16]<1 || unitStats[unitIdx*17 + 16]>=10)
                continue;
            int[] pos = slotPosition(i);
            sprite.setPosition(pos[0], pos[1]);
            sprite.paint(g);
        }
    }

    /**
     * 绘制技能名
     */
    private static void drawStageName(Graphics g){
        // The clip grows 12 pixels every two frames of animTicks: 12 wide at 0 and 60 at 8, so the
        // name is revealed from left to right.
        int h = GameUi.font.getHeight();
        int skillIdx = actionQueue[queueIndex*6+3];
        String text = GameData.skillTexts[GameData.bookTable[skillIdx*4+0]];
        g.setColor(0xFFFFFF);
        g.setClip((176-GameUi.font.stringWidth(text))/2, 120-h+8, 12*((animTicks>>1)+1), h+8);
        g.drawString(text, (176-GameUi.font.stringWidth(text))/2, 128, Graphics.BOTTOM|Graphics.LEFT);

        text = null;
    }

    /**
     * 绘制兵力与当前成员状态
     */
    private static final void drawStatus(Graphics g){
        // selectedSlot must hold a valid slot here; field 21 is shown as the member's HP.
        int idx = slots[selectedSlot];
        int hp = GameData.getField(idx, 21);
        int nameIdx = GameData.getField(idx, 0);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString("兵力 "+GameData.troops, 152, 16, Graphics.TOP|Graphics.RIGHT);
        g.drawString(GameData.characterNames[nameIdx]+" "+hp, 152, 31, Graphics.TOP|Graphics.RIGHT);
    }

    /**
     * 在受击目标上绘制受击动画
     */
    private static void drawMoveTargets(Graphics g){
        // Skips entries not marked 11 and misses (side effect 1). Targets with an extra are marked
        // at the extra's slot.
        AnimationPlayer sprite = (AnimationPlayer)backSprites.getChild(0);
        int[] pos = new int[2];
        for(int i=0;i<pendingActions.length/5;i++){
            if(pendingActions[i*5+2]!=11 || pendingActions[i*5+4]==1)
                continue;

            int slotIdx = findSlot(pendingActions[i*5+0],pendingActions[i*5+1]==1);

            if(hasSlotEntry(pendingActions[i*5+0],pendingActions[i*5+1]==1))
                slotIdx += 3;

            pos = slotPosition(slotIdx);

            sprite.setPosition(pos[0], pos[1]);
            sprite.paint(g);
        }
    }

    /**
     * 退回上一个成员的指令输入
     */
    private static void previousMember() {
        if (queueIndex > 0) {
            while (!isValidCharacter(slots[--selectedSlot])) {
                if (selectedSlot < 0) {
                    selectedSlot++;
                }
            }
            queueIndex--;
            if (actionQueue[queueIndex*6+2] == 2) {
                GameUi.selected--;
            }
            if (GameData.findNextFree(GameController.reserveCursor) == -1) {
                setFlag(2, 1);
                return;
            }
            setFlag(2, 0);
            return;
        }
    }

    /**
     * 释放战斗资源
     */
    public void dispose() {
        // Static layers and tables are dropped and active is cleared, so paint and update do
        // nothing until the next battle. The images loaded by loadImages are not cleared.
        unitSheet = null;
        removeAll(backSprites);
        backSprites = null;
        removeAll(playerSprites);
        removeAll(enemySprites);
        removeAll(effectSprites);
        playerSprites = null;
        enemySprites = null;
        effectSprites = null;
        slots = null;
        unitStats = null;
        teamIds = null;
        battleResult = 0;
        menuIndex = 0;
        actionQueue = null;
        actionList = null;
        active = false;
    }

    /**
     * 把精灵放到槽位上并播放待机动画
     */
    private static final void placeSprite(AnimationPlayer sprite, int slotIdx){
        // Shows the sprite, restarts its looping idle and moves it to the slot's position.
        int[] pos = slotPosition(slotIdx);
        sprite.setVisible(true);
        sprite.resume();
        sprite.play(0, true);
        sprite.setPosition(pos[0], pos[1]);
    }

    /**
     * A value of 1 sets the bit; any other value clears it.
     */
    public static void setFlag(int bit, int value){
        if(value==1)
            statusFlags|=(1<<bit);
        else
            statusFlags&=~(1<<bit);
    }

    /**
     * 把存活的敌方单位加入行动队列，并决定是否使用技能
     */
    private static final void buildQueue(){
        // Appends one record per enemy whose status is not 10, starting at the current queueIndex.
        short skillId = -1;
        for(int i=0;i<unitStats.length/17;i++){
            if(unitStats[i*17 + 16] != 10){
                // Field 15 keeps the starting HP, taken from field 2 the first time, as the base
                // of the skill chance.
                if(unitStats[i*17 + 15] == 0)
                    unitStats[i*17 + 15] = unitStats[i*17 + 2];
                int controlType = 0;
                // The chance of using the skill is the percentage of HP lost: 30 of 120 left gives
                // 100 - 25 = 75. It also needs a skill in field 13 and uses left in field 14, and
                // each use spends one.
                if(unitStats[i*17 + 13]!=0
                        && unitStats[i*17 + 14]>0
                        && GameCanvas.randomRange(0, 100)<100-unitStats[i*17 + 2]*100/unitStats[i*17 + 15]
                        && unitStats[i*17 + 14]>0){
                    controlType = 1;
                    skillId = unitStats[i*17 + 13];
                    unitStats[i*17 + 14]--;
                }
                actionQueue[queueIndex*6+0] = i;
                actionQueue[queueIndex*6+1] = 0;
                actionQueue[queueIndex*6+2] = controlType;
                actionQueue[queueIndex*6+3] = skillId;
                // Column 5 = 1 aims the action at the party; column 4 is left at its previous
                // value because prepareAction picks party targets at random.
                actionQueue[queueIndex*6+5] = 1;
                queueIndex++;
            }
        }
    }

    /**
     * The enemy index rises only for non-zero team ids, matching the packing in loadTeam, so team
     * {4, 0, 7} puts index 0 in slot 6 and index 1 in slot 8.
     */
    private static final void placeEnemies() {
        int enemy = 0;
        for (int i = 0; i < 3; i++) {
            if (teamIds[i] != 0) {
                slots[6 + i] = enemy;
                placeSprite(getEnemySprite(enemy), 6 + i);
                enemy++;
            }
        }
    }

    /**
     * Fills slots 0-2 in party order with members whose GameData.slots entry is non-zero and
     * status is 0, stopping after three. GameUi.selected ends at the last member examined, and
     * swaps search for reserves from there.
     */
    private final void placePlayers() {
        int count = 0;
        GameUi.selected = 0;
        for (int i = 0; i < GameData.partySize; i++) {
            if (GameData.slots[i] != 0 && GameData.getField(i, 18) == 0) {
                slots[count] = i;
                placeSprite(getPlayerSprite(i), count);
                count++;
            }
            GameUi.selected = i;
            if (count > 2) {
                break;
            }
        }
        if (GameData.findNextFree(GameUi.selected) == -1) {
            setFlag(2, 1);
        }
    }

    /**
     * 技能特效是否已移出屏幕
     */
    private static boolean isMoveFinished(){
        // An effect toward enemies (side 0) moves left and is done below x -30; one toward the
        // party is done past the right edge at 176.
        if(pendingActions[1] == 0){
            return ((AnimationPlayer)effectSprites.getChild(0)).getX() < -30;
        }
        return ((AnimationPlayer)effectSprites.getChild(1)).getX() > 176;
    }

    /**
     * Enemy records are appended after the party's, then all are shuffled before the first
     * START_ROUND check.
     */
    private static void startExecution() {
        buildQueue();
        shuffleQueue();
        queueIndex = 0;
        setState(true, STATE_START_ROUND);
    }

    /**
     * Only ids 11 and 12 select a sprite; any other id leaves sprite null for the calls below.
     */
    private static final void resetSprite(int id) {
        AnimationPlayer sprite = null;
        if (id == 11) {
            sprite = (AnimationPlayer)backSprites.getChild(0);
        } else if (id == 12) {
            sprite = (AnimationPlayer)backSprites.getChild(1);
            sprite.play(0, true);
        }
        sprite.reset();
        sprite.setVisible(true);
        sprite.resume();
    }

    /**
     * 布置双方单位并开始战斗
     */
    public void startBattle() {
        // Every slot and extra starts at -1. Enemies and players must be placed before resetQueue,
        // which counts the filled slots, and placePlayers sets GameUi.selected, which setState
        // copies into reserveCursor.
        slots = null;
        slots = new int[12];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        active = true;
        placeEnemies();
        placePlayers();
        resetQueue();
        setState(true, STATE_COMMAND);
    }

    /**
     * The cursor starts at the first living enemy, found by stepping up from -1.
     */
    private static void beginTargetSelect() {
        cursorUnit = -1;
        moveCursor(6);
        eventFlags |= EVT_TARGET_SELECT;
    }

    /**
     * One record per valid party member plus one per occupied enemy slot; two members and three
     * enemies give 30 ints.
     */
    private static void resetQueue(){
        queueIndex = 0;
        selectedSlot = 0;
        actionQueue = null;
        int ready = 0;
        for (int i = 0; i <= 2; i++) {
            if (isValidCharacter(slots[i])) ready++;
        }
        actionQueue = new int[(ready+getSlotIndices(false).length)*6];
    }

    /**
     * 开始换兵：下场成员向右移出，后备成员从右侧移入
     */
    public static void startSwap(int row){
        // selectedSlot is reused to hold the incoming reserve's party index. The outgoing sprite
        // keeps moving right with frameWidth 4, while the incoming one starts at x 176 on the same
        // row with -4. rowOffset keeps the x where it has to stop.
        eventFlags |= EVT_SWAPPING;
        selectedSlot = GameData.findNextFree(GameUi.selected);
        AnimationPlayer sprite = getPlayerSprite(row);
        rowOffset = sprite.getX();
        motionId = sprite.getY();
        assignedRows = row;
        sprite.frameWidth = 4;
        sprite = getPlayerSprite(selectedSlot);
        sprite.setPosition(176, motionId);
        sprite.play(0, true);
        sprite.setVisible(true);
        sprite.resume();
        sprite.frameWidth = -4;
    }

    /**
     * 启动技能特效，范围技能直接写入附加值并返回 false
     */
    private static boolean launchEffect(int skillId, int target, boolean toPlayer) {
        // Range 0 sends the effect along the target's row, range 1 along the middle row (slot 1, y
        // 146). Ranges 2 and 3 overwrite the slot extras with the entries' values and return
        // false.
        byte range = GameData.bookTable[skillId * 4 + 1];
        if (range == 0) {
            motionId = slotPosition(findSlot(target, toPlayer))[1];
        } else if (range == 1) {
            motionId = slotPosition(1)[1];
        } else if (range == 3 || range == 2) {
            for (int i = 0; i < pendingActions.length / 5; i++) {
                int slotIdx = findSlot(pendingActions[i * 5 + 0], pendingActions[i * 5 + 1] == 1);
                slots[slotIdx + 3] = pendingActions[i * 5 + 3];
            }
            return false;
        }
        // Toward the party the effect starts off-screen at x -100 and moves right; toward enemies
        // it starts at x 246 and moves left. isMoveFinished tests these directions.
        rowOffset = toPlayer ? -100 : 246;
        AnimationPlayer sprite = (AnimationPlayer)effectSprites.getChild(toPlayer ? 1 : 0);
        sprite.setVisible(true);
        sprite.play(0, true);
        sprite.frameWidth = toPlayer ? 12 : -12;
        sprite.frameHeight = 0;
        sprite.setPosition(rowOffset, motionId);
        sprite.resume();
        return true;
    }

    /**
     * 每帧更新
     */
    public void update(long dt) {
        // Exceptions from sprite updates are swallowed so updateState still runs each frame.
        // Effect sprites update only while EVT_SKILL_EFFECT is set, so they do not move during the
        // skill-name reveal.
        if (active) {
            try {
                playerSprites.update(dt);
                enemySprites.update(dt);
                backSprites.update(dt);
                if ((eventFlags & EVT_SKILL_EFFECT) != 0) {
                    effectSprites.update(dt);
                }
            } catch (Exception e) {
            }
            updateState();
        }
    }

    private static void nextAction() {
        queueIndex++;
        setState(true, STATE_START_ROUND);
    }

    /**
     * 推进当前行动：逃跑、换兵、技能名与特效
     */
    private static void updateAction() {
        // Checks run in priority order: escape, swap, skill name, effect flight, and finally the
        // move to HIT once EVT_ACTING is clear.
        if ((eventFlags & EVT_ESCAPING) != 0) {
            if (currentSprite().getX() > 176) {
                // Once off-screen, an escape succeeds with 80% chance; otherwise the actor is put
                // back in its slot and the turn passes.
                if (GameCanvas.randomRange(0, 100) < 80) {
                    setState(true, STATE_ESCAPE);
                } else {
                    placeSprite(currentSprite(), findSlot(actionQueue[queueIndex*6+0], isPlayerTurn()));
                    setState(true, STATE_NEXT_ACTION);
                }
                eventFlags &= ~EVT_ESCAPING;
            }
            return;
        }
        if ((eventFlags & EVT_SWAPPING) != 0) {
            finishSwap();
            return;
        }
        // animTicks starts at 0 in setState, so the name shows for nine frames before the effect
        // begins to fly.
        if ((eventFlags & EVT_SHOW_SKILL_NAME) != 0 && ++animTicks > 8) {
            eventFlags &= ~EVT_SHOW_SKILL_NAME;
            eventFlags |= EVT_SKILL_EFFECT;
            return;
        }
        if ((eventFlags & EVT_SKILL_EFFECT) != 0 && isMoveFinished()) {
            eventFlags &= ~EVT_SKILL_EFFECT;
            eventFlags &= ~EVT_ACTING;
        }
        if ((eventFlags & EVT_ACTING) == 0) {
            setState(true, STATE_HIT);
        }
    }

    private static void endHitAnimation() {
        // Waits until handleEvent clears EVT_HIT_ANIM, then hides the hit sprite and starts the
        // damage numbers.
        if ((eventFlags & EVT_HIT_ANIM) == 0) {
            AnimationPlayer sprite = (AnimationPlayer)backSprites.getChild(0);
            sprite.pause();
            sprite.setVisible(false);
            setState(true, STATE_DAMAGE_SHOW);
        }
    }

    /**
     * 处理指令菜单输入
     */
    private static void handleMenuInput() {
        // Key 8 confirms the highlighted entry only if its flag bit is 0. Attack and single-target
        // skills open target selection, and handleTargetInput later moves on to the next member.
        // Other choices move on at once.
        if (inputKey == 8 && getFlag(menuIndex) == 0) {
            actionQueue[queueIndex*6+0] = slots[selectedSlot];
            actionQueue[queueIndex*6+1] = 1;
            if (menuIndex == 0) {
                beginTargetSelect();
                menuIndex = 0;
                actionQueue[queueIndex*6+2] = 0;
            } else if (menuIndex == 1) {
                int skillId = GameData.getField(slots[selectedSlot], 17);
                menuIndex = 0;
                actionQueue[queueIndex*6+1] = 1;
                actionQueue[queueIndex*6+2] = 1;
                actionQueue[queueIndex*6+3] = skillId;
                if (GameData.bookTable[skillId * 4 + 1] == 0) {
                    beginTargetSelect();
                } else {
                    selectNextMember();
                }
            } else if (menuIndex == 2) {
                // Each planned swap advances reserveCursor, so the next member's swap check looks
                // past the reserve already claimed.
                if (GameData.findNextFree(GameController.reserveCursor) != -1) {
                    GameController.reserveCursor++;
                }
                actionQueue[queueIndex*6+2] = 2;
                selectNextMember();
            } else if (menuIndex == 3) {
                actionQueue[queueIndex*6+2] = 3;
                selectNextMember();
            }
        } else if (inputKey == 2) {
            // Keys 2 and 5 move the menu left and right, kept within 0-3.
            menuIndex = --menuIndex < 0 ? 0 : menuIndex;
        } else if (inputKey == 5) {
            menuIndex = ++menuIndex > 3 ? 3 : menuIndex;
        }
    }

    /**
     * 状态机每帧逻辑
     */
    private void updateState() {
        tick++;
        switch (state) {
            case STATE_COMMAND:
                if ((eventFlags & EVT_TARGET_SELECT) != 0) {
                    handleTargetInput();
                } else if ((eventFlags & EVT_COMMAND_INPUT) != 0) {
                    handleMenuInput();
                }
                // Cleared every frame, so a stored key is handled once even when no branch used
                // it.
                inputKey = 0;
                break;
            case STATE_DISPATCH:
                if ((eventFlags & EVT_ATTACK_ANIM) == 0) {
                    applySpriteCommand(currentSprite(), CMD_PREPARE);
                    setState(true, STATE_ACTION);
                }
                break;
            case STATE_NEXT_ACTION:
                nextAction();
                break;
            case STATE_REWARD:
                // Only frames whose tick ends in 9 or 0 act, giving two scroll steps every ten
                // frames.
                if (tick % 10 != 0 && tick % 10 != 9) {
                    break;
                }
                // A list of n rows needs n-3 rows scrolled at half a row per step, which is 2(n-3)
                // = length-6 steps; five rows (10 ints) take 4 steps.
                if (actionList.length > 3 && StageScene.scrollOffset < actionList.length - 6) {
                    StageScene.scrollOffset++;
                    break;
                }
                battleResult = 1;
                state = STATE_NEXT_ACTION;
                actionList = null;
                break;
            case STATE_DAMAGE_SHOW:
                updateDamageFloat();
                break;
            case STATE_ACTION:
                updateAction();
                break;
            case STATE_HIT:
                endHitAnimation();
                break;
            case STATE_START_ROUND:
                // Victory is checked before defeat, so if both sides are wiped out at once the
                // result is a win.
                if (allDead()) {
                    setState(true, STATE_REWARD);
                    return;
                }
                if (slotsEmpty()) {
                    setState(true, STATE_DEFEAT);
                    return;
                }
                // After the last record, statuses tick down and a new round of command input
                // begins.
                if (queueIndex >= actionQueue.length / 6) {
                    decayStatus();
                    setState(true, STATE_COMMAND);
                    break;
                }
                setState(true, STATE_DISPATCH);
                break;
            case STATE_APPLY_HP:
                // A swap started in applyActions when a member falls is animated here, and
                // finishSwap then passes the turn.
                if ((eventFlags & EVT_SWAPPING) != 0) {
                    finishSwap();
                    return;
                }
                setState(true, STATE_NEXT_ACTION);
                break;
            default:
                break;
        }
    }

    /**
     * 回合结束时异常状态计数减一
     */
    private static void decayStatus() {
        // Statuses 1-9 drop by one per round on both sides; 0 and 10 are left alone.
        for (int i = 0; i <= 2; i++) {
            if (slots[i] != -1 && GameData.getField(slots[i], 18) >= 1 && GameData.getField(slots[i], 18) < 10) {
                GameData.setField(slots[i], 18, GameData.getField(slots[i], 18) - 1);
            }
        }
        for (int i = 6; i <= 8; i++) {
            if (slots[i] != -1 && unitStats[slots[i] * 17 + 16] >= 1 && unitStats[slots[i] * 17 + 16] < 10) {
                unitStats[slots[i] * 17 + 16]--;
            }
        }
    }

    /**
     * 处理目标选择输入
     */
    private static void handleTargetInput() {
        // Keys 1 and 6 move the cursor; key 8 stores the enemy target with side 0 and moves to the
        // next member.
        if (inputKey != 1 && inputKey != 6) {
            if (inputKey == 8) {
                actionQueue[queueIndex*6+5] = 0;
                actionQueue[queueIndex*6+4] = cursorUnit;
                eventFlags &= ~EVT_TARGET_SELECT;
                selectNextMember();
            }
        } else {
            moveCursor(inputKey);
        }
    }

    /**
     * 完成换兵：上场成员到位后放入槽位并隐藏下场成员
     */
    private static void finishSwap(){
        // Once the incoming sprite reaches the saved x, it takes over the outgoing member's slot
        // and GameUi.selected moves to the next reserve. The outgoing sprite is hidden before the
        // turn passes.
        AnimationPlayer sprite = getPlayerSprite(selectedSlot);
        if(sprite.getX()<=rowOffset){
            sprite.pause();
            sprite.play(0, true);
            int newIdx = findSlot(assignedRows, true);
            slots[newIdx] = selectedSlot;
            GameUi.selected++;
            placeSprite(sprite, newIdx);
            sprite = getPlayerSprite(assignedRows);
            sprite.pause();
            sprite.setVisible(false);
            eventFlags &= ~EVT_SWAPPING;
            setState(true, STATE_NEXT_ACTION);
        }
    }

    private static void updateDamageFloat() {
        // Eight frames of rise, after which the values are applied.
        if (motionId != -8) {
            motionId--;
        } else {
            motionId = 0;
            setState(true, STATE_APPLY_HP);
        }
    }

    /**
     * 把 pendingActions 中的数值结算到目标上，处理死亡与换兵
     */
    private static void applyActions(){
        // Each value is negative for damage and is added to the target's slot extra if it has one,
        // otherwise to its HP.
        for (int i = 0; i < pendingActions.length / 5; i++) {

            int targetIdx = pendingActions[i*5+0];
            int dmg = pendingActions[i*5+3];
            int side = pendingActions[i*5+1];

            if(hasSlotEntry(targetIdx, side == 1)){
                int slotIdx = findSlot(targetIdx, side == 1) + 3;
                slots[slotIdx] += dmg;
                // The result is floored at -1, the empty marker, so an extra of 30 hit for 40 is
                // removed. Hit for exactly 30 it is left at 0 and still absorbs the next hit.
                slots[slotIdx] = slots[slotIdx] < -1 ? -1: slots[slotIdx];
            } else if(side == 1){
                GameData.setField(targetIdx, 21, GameData.getField(targetIdx, 21)+dmg);
                // Side effects apply only on skill actions: 1 sets a random status of 1-4 turns,
                // and 2 sets HP to -1 so the target falls whatever the damage.
                if(actionQueue[queueIndex*6+2] == 1) {
                    if(pendingActions[i*5+4]==1){
                        GameData.setField(targetIdx, 18, GameCanvas.randomRange(1, 4));
                    }
                    if(pendingActions[i*5+4]==2){
                        GameData.setField(targetIdx, 21, -1);
                    }
                }
                // A fallen member gets status 10 and is hidden. A reserve takes its place if none
                // is already swapping in; otherwise the slot is emptied.
                if(GameData.getField(targetIdx, 21)<=0){
                    GameData.setField(targetIdx, 18, 10);
                    applySpriteCommand(getPlayerSprite(targetIdx), CMD_HIDE);
                    if((eventFlags & EVT_SWAPPING) == 0 && GameData.findNextFree(GameController.reserveCursor)!= -1){
                        GameController.reserveCursor++;
                        startSwap(targetIdx);
                    }
                    else {
                        slots[findSlot(targetIdx, true)] = -1;
                    }
                }
            }
            else {
                // The caster's clampedValue is taken from troops once per cast, on the first
                // target.
                if(1 == actionQueue[queueIndex*6+2]){
                    if(i == 0)
                        GameData.troops -= GameData.clampedValue(actionQueue[queueIndex*6+0]);
                    if(pendingActions[i*5+4]==1){
                        unitStats[targetIdx*17 + 16] = (short)GameCanvas.randomRange(1, 4);
                    }
                    if(pendingActions[i*5+4]==2){
                        unitStats[targetIdx*17 + 2] = -1;
                    }
                }
                // Field 2 is enemy HP; at 0 or below the enemy gets status 10, its sprite is
                // hidden and its slot is emptied.
                unitStats[targetIdx*17 + 2] += dmg;
                if(unitStats[targetIdx*17 + 2] <= 0){
                    unitStats[targetIdx*17 + 16] = 10;
                    applySpriteCommand(getEnemySprite(targetIdx), CMD_HIDE);
                    if(findSlot(targetIdx, false)>=0)
                        slots[findSlot(targetIdx, false)] = -1;
                }
            }
        }
    }
}
